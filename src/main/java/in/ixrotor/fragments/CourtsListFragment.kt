/*
 * Shows the user's courts in a list and lets them add, view, update or delete a court. The list
 * comes from the shared UserSession.mUserCourtsList cache when it is non-empty; otherwise
 * loadLists fetches it, and a successful reply refills both the cache and the adapter. Tapping a
 * row or the FAB opens AddCourtFragment, and the context menu's update item opens it in update
 * mode. For delete, the context menu stores selectedCourt and opens a confirmation dialog, and
 * only the dialog's call to deliverResult sends the delete request. That order matters because
 * deleteCourtAPI reads selectedCourt.
 */
package `in`.ixrotor.fragments

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.UserSession
import `in`.ixrotor.adapters.CourtsListAdapter
import `in`.ixrotor.models.Court
import `in`.ixrotor.models.Result
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.CaseDiaryDialogFragment
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Acts as the Retrofit callback for the court-list fetch, as the ResultListener for
 * AddCourtFragment and the delete dialog, and as the list's row-click listener.
 */
class CourtsListFragment : Fragment(), Callback<ArrayList<Court>>, ResultListener, AdapterView.OnItemClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears any views still in the container before the list layout is inflated; attachToRoot
        // is false because the fragment manager adds the returned view itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_cases_list, container, false)
    }

    /**
     * The title is reset on every resume, including the return from the back stack after the add
     * or update screen had replaced this fragment.
     */
    override fun onResume() {
        super.onResume()
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.title = resources.getString(R.string.header_courts)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registering the list makes a long press call onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(view!!.findViewById<ListView>(R.id.list_home_case))

        // An empty cache triggers a fetch every time the view is created, so a user with no courts
        // refetches on each visit.
        if (UserSession.mUserCourtsList.size > 0) {
            setupCourtsListAdapter(UserSession.mUserCourtsList)
        } else {
            loadLists()
        }

        val fab = view!!.findViewById<FloatingActionButton>(R.id.fab_add_cases_clients)
        // Passing null gives AddCourtFragment no court to show, so it opens blank.
        fab.setOnClickListener { loadAddCourtFragment(null) }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        activity!!.menuInflater.inflate(R.menu.menu_list, menu)
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val listView = view!!.findViewById<ListView>(R.id.list_home_case)
        // The court is kept in a field because the delete runs later, when the confirmation dialog
        // calls deliverResult.
        selectedCourt = listView.getItemAtPosition((item?.menuInfo as AdapterView.AdapterContextMenuInfo).position) as Court

        when (item.itemId) {
            R.id.menu_delete -> {
                Timber.d("Delete Item")
                // Network is checked before the dialog, so the user is not asked to confirm a
                // delete that cannot be sent.
                if (!Utilities.isNetworkConnected(requireContext())) {
                    Utilities.showNetworkError(activity!!, false)
                } else {
                    Utilities.showDeleteConfirmDialog(activity!!, this)
                }
            }
            R.id.menu_update -> {
                loadUpdateCourtFragment(selectedCourt)
                Timber.d("Update Item")
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * setCallback(this) makes this fragment the ResultListener of AddCourtFragment; replace plus
     * addToBackStack lets Back return to this list.
     */
    private fun loadAddCourtFragment(court: Court?) {
        val addCourtFragment = AddCourtFragment.newInstance()
        addCourtFragment.setCallback(this)
        court?.let { addCourtFragment.setViewObject(it) }
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, addCourtFragment, "add_court_fragment").addToBackStack("add_court_fragment")
        transaction.commit()
    }


    private fun loadUpdateCourtFragment(court: Court?) {
        val addCourtFragment = AddCourtFragment.newInstance()
        addCourtFragment.setCallback(this)
        // The update flag is set only together with a court, so a null court opens the same screen
        // without update mode.
        court?.let { addCourtFragment.setViewObject(it)
            addCourtFragment.update(true) }
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, addCourtFragment, "update_court_fragment").addToBackStack("update_court_fragment")
        transaction.commit()
    }

    private fun deleteCourtAPI(court: Court) {
        // Each callback below dismisses this loader, but only while the fragment is still added.
        Utilities.showLoading(activity!!)

        val jsonObject = JSONObject()

        // The body holds only the id, e.g. {"courtId":7} for a court whose courtId is 7.
        jsonObject.put("courtId", court.courtId)

        val body = RequestBody.create(okhttp3.MediaType.parse("application/json"), jsonObject.toString())

        val apiService = Injection.provideApiService()
        val call = apiService.deleteCourt(body)

        call.enqueue(object : Callback<Result> {

            // Both callbacks drop a reply that arrives after the fragment is detached.
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Deleting Court!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                // Only 200 counts as success; then loadLists refetches, so the deleted court drops
                // from both cache and adapter. Any other code, e.g. 500, is shown in the toast.
                if (response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Court deleted successfully!", Toast.LENGTH_LONG).show()
                    loadLists()
                } else {
                    Toast.makeText(requireContext(), "Error Deleting Court - Error code " + response.code(), Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    private fun loadLists() {

        // Without a network the list and cache stay as they were.
        if (!Utilities.isNetworkConnected(requireContext())) {
            Utilities.showNetworkError(activity!!, false)
            return
        }

        val jsonObject = JSONObject()
        // The list request sends an empty JSON object as its body.
        val body = RequestBody.create(okhttp3.MediaType.parse("application/json"), jsonObject.toString())

        val apiService = Injection.provideApiService()
        val call = apiService.getCourtsList(body)
        // The reply is handled by this fragment's own onResponse and onFailure.
        call.enqueue(this)
    }

    /**
     * Set only in onContextItemSelected; reading it before a context-menu selection throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedCourt: Court

    private fun setupCourtsListAdapter(clistdata: ArrayList<Court>) {
        // A reply can arrive after the view is destroyed, in which case there is no list to fill.
        if (view == null) return
        (view!!.findViewById<ListView>(R.id.list_home_case)).adapter = CourtsListAdapter(clistdata, requireContext())
        (view!!.findViewById<ListView>(R.id.list_home_case)).onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The row is read from this fragment's list, not the parent argument; the court opens
        // without update mode.
        val item = this.view!!.findViewById<ListView>(R.id.list_home_case).getItemAtPosition(position)
        loadAddCourtFragment(item as Court)
    }

    override fun onFailure(call: Call<ArrayList<Court>>, t: Throwable) {
        // Failures are only logged, so the user sees no message and the previous list stays.
        Timber.d(t.message)
    }

    override fun onResponse(call: Call<ArrayList<Court>>, response: Response<ArrayList<Court>>) {
        // A 200 reply with a body replaces the shared cache, so the next view creation skips the
        // fetch.
        if (response.code() == 200) {
            val list = response.body()
            Timber.d("List " + list)
            // A null body leaves both the cached list and the adapter unchanged.
            if (list != null) {
                UserSession.mUserCourtsList = list
                setupCourtsListAdapter(list)
            }
        } else if (isAdded) {
            Toast.makeText(requireContext(), "Error fetching Courts - Error code " + response.code(), Toast.LENGTH_LONG).show()
        }
    }

    override fun deliverResult(textValue: String, resultCode: Int) {
        // AddCourtFragment.RESULT_CODE reloads the list, 199 confirms deleting the selected court
        when (resultCode) {
            AddCourtFragment.RESULT_CODE -> loadLists()
            CaseDiaryDialogFragment.RESULT_CODE_DELETE -> deleteCourtAPI(selectedCourt)
        }
    }

    companion object {

        /**
         * The bundle stays empty; this fragment reads no arguments.
         */
        fun newInstance(): CourtsListFragment {
            val bundle = Bundle()
            val courtsListFragment = CourtsListFragment()
            courtsListFragment.arguments = bundle
            return courtsListFragment
        }
    }
}
