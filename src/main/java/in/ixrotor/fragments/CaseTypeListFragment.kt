/*
 * Shows the user's case types in a list and lets the user add, view, update or delete them. When
 * the view is ready, the fragment either binds the list cached in UserSession or fetches it from
 * the API. It is itself the Retrofit callback for that fetch, which refreshes the cache and binds
 * the adapter. A long-press context menu stores the chosen item in selectedCaseType; deliverResult
 * later reads it to run the delete call, or reloads the list when it gets AddCaseTypeFragment's
 * result code.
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
import `in`.ixrotor.adapters.CaseTypeListAdapter
import `in`.ixrotor.models.CaseType
import `in`.ixrotor.models.Result
import `in`.ixrotor.service.APIService
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.CaseDiaryDialogFragment
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class CaseTypeListFragment : Fragment(), Callback<ArrayList<CaseType>>, ResultListener, AdapterView.OnItemClickListener {

    /**
     * Set only in onContextItemSelected, before the delete dialog opens. The delete branch of
     * deliverResult reads it, so reaching that branch before any context-menu selection throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedCaseType: CaseType

    companion object {

        fun newInstance(): CaseTypeListFragment {
            val bundle = Bundle()
            val fragment = CaseTypeListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears whatever the container already holds. The view is inflated with attachToRoot
        // false, so the system attaches the returned view itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_cases_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Assumes the host activity is an AppCompatActivity. The title is set on each resume, so
        // it is restored when the user comes back from the add or update screen.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = resources.getString(R.string.header_case_types)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Long-pressing a row in this list triggers onCreateContextMenu. The view!! is non-null
        // here because onActivityCreated runs after onCreateView.
        registerForContextMenu(view!!.findViewById<ListView>(R.id.list_home_case))

        // A non-empty cached list is shown without a network call, so it only changes when
        // loadLists runs after a delete or an add/update result.
        if (UserSession.mUserCaseTypes.size > 0) {
            setupCaseTypeListAdapter(UserSession.mUserCaseTypes)
        } else {
            loadLists()
        }
        view!!.findViewById<FloatingActionButton>(R.id.fab_add_cases_clients).setOnClickListener {
            loadAddCaseTypeFragment(null)
        }

    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        activity!!.menuInflater.inflate(R.menu.menu_list, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        var listView = view!!.findViewById<ListView>(R.id.list_home_case)
        // The menu position indexes the list's adapter, which gives the CaseType under the
        // long-pressed row.
        val info = item?.menuInfo as AdapterView.AdapterContextMenuInfo
        selectedCaseType = listView.getItemAtPosition(info.position) as CaseType
        if (item != null) {
            when (item.itemId) {
                R.id.menu_delete -> {
                    Timber.d("Delete Item")
                    // Only delete checks connectivity, and it checks before the confirmation
                    // dialog; the update action opens its screen offline too.
                    if (!Utilities.isNetworkConnected(requireContext())) {
                        Utilities.showNetworkError(activity!!, false)
                    } else {
                        Utilities.showDeleteConfirmDialog(
                            activity!!,
                            this@CaseTypeListFragment
                        )
                    }
                }
                R.id.menu_update -> {
                    Timber.d("Update Item")
                    loadUpdateCaseTypeFragment(selectedCaseType)

                }
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * A null case type opens an empty form. A non-null one prefills the form but does not switch
     * on update mode, which only loadUpdateCaseTypeFragment does. The back-stack entry lets Back
     * return to this list.
     */
    private fun loadAddCaseTypeFragment(casetype: CaseType?) {
        val fragment = AddCaseTypeFragment.newInstance()
        fragment.setCallback(this)
        if (casetype != null) {
            fragment.setViewObject(casetype)
        }

        val fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, fragment, "add_case_type_fragment")
            .addToBackStack("add_case_type_fragment")
        fragmentTransaction.commit()
    }

    private fun loadUpdateCaseTypeFragment(casetype: CaseType?) {
        val fragment = AddCaseTypeFragment.newInstance()
        fragment.setCallback(this)
        if (casetype != null) {
            fragment.setViewObject(casetype)
            // Update mode is turned on only when a case type is given.
            fragment.update(true)
        }

        val fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, fragment, "update_case_type_fragment")
            .addToBackStack("update_case_type_fragment")
        fragmentTransaction.commit()
    }

    /**
     * Posts the JSON {"caseTypeId": id} and keeps the loading indicator up until the call
     * completes.
     */
    private fun deleteCaseTypeAPI(caseType: CaseType) {
        Utilities.showLoading(activity!!)
        var apiParams = JSONObject()
        apiParams.put("caseTypeId", caseType.caseTypeId)
        val body:RequestBody = RequestBody.create(MediaType.parse("application/json"),apiParams.toString())
        val client: APIService = Injection.provideApiService()
        var call = client.deleteCaseType(body)
        call.enqueue(object : Callback<Result>{
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                // The response can arrive after the fragment is detached, when activity and
                // requireContext would fail, so the callback stops early.
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Deleting CaseType!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                // Only HTTP 200 counts as success; any other code, such as 404, is shown in the
                // toast. On success the list is fetched again, which also replaces the UserSession
                // cache.
                if (response!!.code() == 200) {
                    //Got Successful
                    Toast.makeText(requireContext(), "CaseType deleted successfully!", Toast.LENGTH_LONG).show()
                    loadLists()
                } else {
                    //Got Error
                    Toast.makeText(requireContext(), "Error Deleting CaseType - Error Code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * A plain tap opens the prefilled form without update mode, unlike the context menu's update
     * action.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        var listview = this.view!!.findViewById<ListView>(R.id.list_home_case)
        val selectedCaseType = listview.getItemAtPosition(position) as CaseType
        loadAddCaseTypeFragment(selectedCaseType)
    }

    private fun loadLists() {
        if (!Utilities.isNetworkConnected(requireContext())) {
            Utilities.showNetworkError(activity!!,false)
            return
        }
        // The list request sends an empty JSON object, "{}", as its body.
        var apiParams = JSONObject()

        val body:RequestBody = RequestBody.create(MediaType.parse("application/json"),apiParams.toString())
        val client: APIService = Injection.provideApiService()
        var call = client.getCaseTypeList(body)
        call.enqueue(this@CaseTypeListFragment)
    }

    private fun setupCaseTypeListAdapter(clistdata: ArrayList<CaseType>){
        // The list response can arrive after the view is destroyed, so binding is skipped when
        // there is no view.
        if (view == null) return
        view!!.findViewById<ListView>(R.id.list_home_case).adapter = CaseTypeListAdapter(clistdata, requireContext())
        view!!.findViewById<ListView>(R.id.list_home_case).onItemClickListener = this
    }

    /**
     * A failed fetch is only logged, and the list stays as it was.
     */
    override fun onFailure(call: Call<ArrayList<CaseType>>, t: Throwable) {
        Timber.d(t.message)
    }

    override fun onResponse(call: Call<ArrayList<CaseType>>, response: Response<ArrayList<CaseType>>) {
        // A 200 response with a null body leaves both the cache and the list unchanged. Error
        // toasts are shown only while the fragment is added.
        if(response.code() == 200){
            //Got Successful
            var clistdata = response.body()
            Timber.d("List $clistdata")
            if(clistdata != null){
                // Replacing the cache means later calls to onActivityCreated bind this list
                // without fetching it again.
                UserSession.mUserCaseTypes = clistdata
                setupCaseTypeListAdapter(clistdata)
            }
        }else if (isAdded) {
            //Got Error
            Toast.makeText(requireContext(), "Error fetching CaseTypes - Error code ${response.code()}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Result codes other than these two are ignored, and the dispatch does not use textValue.
     */
    override fun deliverResult(textValue: String, resultCode: Int) {
        when(resultCode){
            CaseDiaryDialogFragment.RESULT_CODE_DELETE -> {
                deleteCaseTypeAPI(selectedCaseType)
            }
            AddCaseTypeFragment.RESULT_CODE -> {
                //For Result from AddCaseType - Callback Results
                loadLists()
            }
        }
    }

}
