/*
 * Shows a list of Client records fetched through APIService and keeps the last successful list in
 * UserSession.mUserClientsList, so a later view creation reuses it without a network call. Tapping
 * a row opens AddClientFragment with that client. A long press opens a context menu with update
 * and delete. Delete first goes through a confirmation dialog, which reports back through
 * deliverResult, as AddClientFragment does after a save. The fragment is the Retrofit callback for
 * the list request and the ResultListener for its child screens. selectedClient is written in
 * onContextItemSelected and read in deliverResult, so a delete confirmation needs that earlier
 * menu selection.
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
import `in`.ixrotor.adapters.ClientListAdapter
import `in`.ixrotor.models.Client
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

class ClientListFragment : Fragment(), Callback<ArrayList<Client>>, ResultListener, AdapterView.OnItemClickListener {

    /**
     * Must be set by a context menu selection before a delete confirmation reaches deliverResult,
     * or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var selectedClient: Client

    companion object {
        fun newInstance(): ClientListFragment {
            // The argument bundle stays empty, because the fragment takes no creation parameters.
            val args = Bundle()

            val fragment = ClientListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Clears whatever the container already holds, and inflates with attachToRoot false so the
        // FragmentManager does the attaching.
        container?.removeAllViews()

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cases_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        val supportActionBar = (activity as AppCompatActivity).supportActionBar

        supportActionBar?.title = resources.getString(R.string.header_clients)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view is non-null here because onActivityCreated runs after onCreateView has returned the
        // layout.
        registerForContextMenu(view!!.findViewById<ListView>(R.id.list_home_case))


        view!!.findViewById<FloatingActionButton>(R.id.fab_add_cases_clients).setOnClickListener { _ ->
            loadAddClientFragment(null)
        }

        // A non-empty cache skips the network. The cache is only replaced by a non-null body, so
        // an empty server list means a fresh request every time this view is created.
        if (UserSession.mUserClientsList.size > 0) {
            setupClientListAdapter(UserSession.mUserClientsList)
        } else {
            loadLists()
        }

    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        activity!!.menuInflater.inflate(R.menu.menu_list, menu)
        super.onCreateContextMenu(menu, v, menuInfo)

    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {

        val listView = view!!.findViewById<ListView>(R.id.list_home_case)

        // The position comes from AdapterContextMenuInfo, which is present because the context
        // menu was registered on this ListView.
        selectedClient = listView.getItemAtPosition((item?.menuInfo as AdapterView.AdapterContextMenuInfo).position) as Client

        when (item.itemId) {
            R.id.menu_delete -> {
                Timber.d("Delete Item")

                if (Utilities.isNetworkConnected(requireContext()).not()) {
                    Utilities.showNetworkError(activity!!, false)
                } else {
                    // On confirmation the dialog calls deliverResult with RESULT_CODE_DELETE,
                    // using the selectedClient stored above.
                    Utilities.showDeleteConfirmDialog(activity!!, this@ClientListFragment)
                }
            }
            R.id.menu_update -> {

                loadUpdateClientFragment(selectedClient)

                Timber.d("Update Item")
            }
        }
        // Returns the superclass result whether or not a branch handled the item.
        return super.onContextItemSelected(item)
    }

    private fun loadLists() {

        if (Utilities.isNetworkConnected(requireContext()).not()) {
            Utilities.showNetworkError(activity!!, false)
            return
        }

        Utilities.showLoading(activity!!)

        // An empty JSON object is sent, so the body is "{}".
        val request = JSONObject()

        val mediaType = MediaType.parse("application/json")

        val requestBody = RequestBody.create(mediaType, request.toString())

        val apiService: APIService = Injection.provideApiService()
        // The answer arrives asynchronously in this fragment's onResponse or onFailure.
        apiService.getClientList(requestBody).enqueue(this)
    }


    private fun deleteClientAPI(client: Client) {

        Utilities.showLoading(activity!!)

        val request = JSONObject()
        // Gives a body of the form {"clientId": <id>}.
        request.put("clientId", client.clientId)

        val mediaType = MediaType.parse("application/json")

        val requestBody = RequestBody.create(mediaType, request.toString())

        val apiService: APIService = Injection.provideApiService()

        apiService.deleteClient(requestBody).enqueue(object : Callback<Result> {

            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                // The call may finish after the fragment has detached, and then activity!! and
                // requireContext() would throw, so it returns early.
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Deleting Client!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)

                // Only HTTP 200 counts as success. For example, a 204 still shows the error toast
                // with its code.
                if (response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Client deleted successfully!", Toast.LENGTH_LONG).show()
                    // Refetches so that both the list and the UserSession cache reflect the
                    // deletion.
                    loadLists()
                } else {
                    Toast.makeText(requireContext(), "Error Deleting Client - Error code ${response.code()}", Toast.LENGTH_LONG).show()
                }

            }

        })
    }

    /**
     * A null client, as sent by the FAB, opens an empty form. A non-null client prefills it
     * without setting update mode.
     */
    private fun loadAddClientFragment(client: Client?) {
        val fragment = AddClientFragment.newInstance()
        fragment.setCallback(this)

        if (client != null)
            fragment.setViewObject(client)

        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Being on the back stack means Back returns here, and the recreated view goes through
        // onActivityCreated again, reading the cache.
        transaction.replace(R.id.container, fragment, "add_client_fragment").addToBackStack("add_client_fragment")
        transaction.commit()
    }

    private fun loadUpdateClientFragment(client: Client?) {

        val fragment = AddClientFragment.newInstance()
        fragment.setCallback(this)

        if (client != null) {
            fragment.setViewObject(client)
            // Only this path sets update mode. A plain row tap goes through loadAddClientFragment
            // and only prefills.
            fragment.update(true)
        }

        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, "add_client_fragment").addToBackStack("add_client_fragment")
        transaction.commit()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Ignores the parent argument and looks the ListView up again from the fragment's view.
        val listView = this.view!!.findViewById<ListView>(R.id.list_home_case)

        val item = listView.getItemAtPosition(position)

        loadAddClientFragment(item as Client)
    }

    override fun onFailure(call: Call<ArrayList<Client>>, t: Throwable) {
        if (!isAdded) return
        Timber.d(t.message)
        activity?.let { Utilities.dismissLoading(it) }
        Toast.makeText(requireContext(), "Error Loading Client list!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<ArrayList<Client>>, response: Response<ArrayList<Client>>) {

        // No isAdded check at this point, so the cache is updated even after detachment.
        // setupClientListAdapter then returns early when view is null.
        if (response.code() == 200) {

            val body = response.body()

            Timber.d("Client List - " + body)

            if (body != null) {
                UserSession.mUserClientsList = body
                setupClientListAdapter(body)
            }
        } else if (isAdded) {
            Toast.makeText(requireContext(), "Error loading Client list -  Error code ${response.code()}", Toast.LENGTH_LONG).show()
        }

        // The safe call skips dismissal when the fragment is no longer attached to an activity.
        activity?.let { Utilities.dismissLoading(it) }
    }

    private fun setupClientListAdapter(clistdata: ArrayList<Client>) {
        if (view == null) return
        // Builds a new adapter on each call instead of updating the existing one.
        view!!.findViewById<ListView>(R.id.list_home_case).adapter = ClientListAdapter(clistdata, requireContext())
        view!!.findViewById<ListView>(R.id.list_home_case).onItemClickListener = this
    }

    override fun deliverResult(textValue: String, resultCode: Int) {

        // Any result code other than these two is ignored.
        when (resultCode) {

            // client added or updated
            AddClientFragment.RESULT_CODE -> {
                loadLists()
            }
            // delete confirmed
            CaseDiaryDialogFragment.RESULT_CODE_DELETE -> {
                deleteClientAPI(selectedClient)
            }

        }
    }

}
