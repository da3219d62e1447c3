/*
 * Shows the user's party payments in a list and lets them be added, opened, updated or deleted
 * through a floating button, row taps and a context menu. The list comes from
 * UserSession.mUserPaymentsList when that cache is non-empty, otherwise from getPartyPaymentsList,
 * whose reply arrives in this fragment's own Retrofit callbacks and is written back to the cache.
 * Add, open and update each swap in AddPaymentFragment with this fragment as its ResultListener,
 * so a save reports back through deliverResult and triggers a refetch. Delete goes through a
 * confirmation dialog that also reports to deliverResult, which then posts the remembered
 * selectedPayment to deletePartyPayment and reloads on success.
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
import `in`.ixrotor.adapters.PartyPaymentsListAdapter
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.models.Result
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.CaseDiaryDialogFragment
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

import timber.log.Timber

class PartyPaymentsListFragment : Fragment(), retrofit2.Callback<ArrayList<PartyPayment>>, ResultListener, AdapterView.OnItemClickListener {

    /**
     * Set on each context-menu selection and read later by deliverResult when the delete
     * confirmation returns; since it is lateinit, reading it before any context-menu selection
     * throws.
     */
    lateinit var selectedPayment: PartyPayment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears whatever the container holds before inflating; the layout is returned unattached
        // because the fragment manager attaches it.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_cases_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(view!!.findViewById<ListView>(R.id.list_home_case))
        // A non-empty cache skips the network; an empty one, as on a first visit or after logout
        // clears it, triggers a fetch.
        if (UserSession.mUserPaymentsList.size > 0) {
            setupPaymentsListAdapter(UserSession.mUserPaymentsList)
        } else {
            loadLists()
        }

        val fab = view!!.findViewById<FloatingActionButton>(R.id.fab_add_cases_clients)
        fab?.setOnClickListener {
            //Add New Payment
            loadAddPaymentFragment(null)
        }
    }

    companion object {
        fun newInstance(): PartyPaymentsListFragment {
            val args = Bundle()
            val fragment = PartyPaymentsListFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        activity!!.menuInflater.inflate(R.menu.menu_list, menu)
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val listView = view!!.findViewById<ListView>(R.id.list_home_case)

        // The cast relies on the menu coming from the registered ListView, whose rows supply
        // AdapterContextMenuInfo; the position indexes the adapter's current list.
        val info = item?.menuInfo as AdapterView.AdapterContextMenuInfo
        selectedPayment = listView.getItemAtPosition(info.position) as PartyPayment
        when (item.itemId) {
            R.id.menu_delete -> {
                Timber.d("Delete Item")
                // The network is checked up front because confirming leads straight to an API
                // call; the dialog gets this fragment as its listener, so the answer lands in
                // deliverResult.
                if (!Utilities.isNetworkConnected(requireContext())) {
                    Utilities.showNetworkError(activity!!, false)
                } else {
                    Utilities.showDeleteConfirmDialog(activity!!, this)
                }


            }
            R.id.menu_update -> {
                Timber.d("Update Item")
                loadUpdatePaymentFragment(selectedPayment)
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val appActivity = activity as AppCompatActivity
        val actionBar = appActivity.supportActionBar
        actionBar?.title = resources.getString(R.string.header_payments)
    }

    /**
     * Null opens an empty form for a new payment; a non-null payment prefills the form without
     * switching it into update mode, unlike loadUpdatePaymentFragment.
     */
    private fun loadAddPaymentFragment(paymentObject: PartyPayment?) {
        val fragment = AddPaymentFragment.newInstance()
        fragment.setCallback(this)

        if (paymentObject != null)
            fragment.setViewObject(paymentObject)

        val trans = activity!!.supportFragmentManager.beginTransaction()
        // Replacing the shared container and adding to the back stack lets Back return to this
        // list, which then rebuilds its view from the cache.
        trans.replace(R.id.container, fragment, "add_payments_fragment")
                .addToBackStack("add_payments_fragment")

        trans.commit()
    }

    private fun loadUpdatePaymentFragment(paymentObject: PartyPayment?) {
        val fragment = AddPaymentFragment.newInstance()
        fragment.setCallback(this)

        if (paymentObject != null) {
            fragment.setViewObject(paymentObject)
            fragment.update(true)
        }

        val trans = activity!!.supportFragmentManager.beginTransaction()
        trans.replace(R.id.container, fragment, "update_payments_fragment")
                .addToBackStack("update_payments_fragment")

        trans.commit()
    }

    private fun deletePartyPaymentAPI(payment: PartyPayment) {
        // The loading indicator is dismissed in both callbacks; each returns early if the fragment
        // has been detached, so neither touches a missing activity.
        Utilities.showLoading(activity!!)

        val jsonRequest = JSONObject()
        jsonRequest.put("partyPaymentId", payment.partyPaymentId)

        val jsonStringRequestBody = RequestBody.create(MediaType.parse("application/json"), jsonRequest.toString())
        val apiService = Injection.provideApiService()
        val apiCall = apiService.deletePartyPayment(jsonStringRequestBody)

        apiCall.enqueue(object : retrofit2.Callback<Result> {
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Deleting Payment!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                // Only status 200 counts as deleted; any other code, e.g. 404, is shown in the
                // toast and the list is left as it is.
                if (response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Payment deleted successfully!", Toast.LENGTH_LONG).show()
                    // Refetching replaces both the cache and the adapter, so the deleted row
                    // disappears.
                    loadLists()
                } else {
                    Toast.makeText(requireContext(), "Error Deleting Payment - Error Code " + response.code(), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * textValue is ignored. AddPaymentFragment.RESULT_CODE reloads the list, 199 deletes
     * selectedPayment, and any other code does nothing.
     */
    override fun deliverResult(textValue: String, resultCode: Int) {
        when (resultCode) {
            AddPaymentFragment.RESULT_CODE -> {
                //Add Payment
                loadLists()
            }
            CaseDiaryDialogFragment.RESULT_CODE_DELETE -> {
                deletePartyPaymentAPI(selectedPayment)
            }
        }
    }

    private fun loadLists() {
        if (!Utilities.isNetworkConnected(requireContext())) {
            Utilities.showNetworkError(activity!!, false)
            return
        }
        // The list request body is an empty JSON object, "{}".
        val jsonObject = JSONObject()
        val jsonObjectString = jsonObject.toString()

        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObjectString)

        val apiService = Injection.provideApiService()
        val apiCall = apiService.getPartyPaymentsList(requestBody)

        // The reply goes to this fragment's own onResponse and onFailure.
        apiCall.enqueue(this)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val listView = this.view!!.findViewById<ListView>(R.id.list_home_case)
        // This local shadows the selectedPayment field, so opening a row by tap does not change
        // what a later delete confirmation acts on.
        val selectedPayment = listView.getItemAtPosition(position) as PartyPayment
        loadAddPaymentFragment(selectedPayment)
    }

    /**
     * A failed fetch is only logged; the list keeps whatever adapter it already had, or stays
     * empty.
     */
    override fun onFailure(call: Call<ArrayList<PartyPayment>>, t: Throwable) {
        Timber.d(t.message)
    }

    override fun onResponse(call: Call<ArrayList<PartyPayment>>, response: Response<ArrayList<PartyPayment>>) {
        val payments = response.body()
        Timber.d("List $payments")

        // A null body, e.g. from an error status, leaves both the cache and the list untouched.
        if (payments !== null) {
            // The cache is replaced even when the view is gone, so the next onActivityCreated uses
            // it without fetching.
            UserSession.mUserPaymentsList = payments
            setupPaymentsListAdapter(payments)
        }

    }

    private fun setupPaymentsListAdapter(dataList: ArrayList<PartyPayment>) {
        // A reply arriving after the view was destroyed is dropped here rather than failing on
        // view!!.
        if (view == null) return

        val listView = view!!.findViewById<ListView>(R.id.list_home_case)
        listView.adapter = PartyPaymentsListAdapter(dataList, requireContext())
        listView.setOnItemClickListener(this)
    }
}
