/*
 * Shows a client form in one of three modes, chosen in onActivityCreated from two values the
 * caller sets beforehand: create when no client is set, read-only view when a client is set and
 * isUpdate is false, and editable update when both are set. On save, onClick validates the names,
 * checks connectivity, then builds a JSON body from the fields and enqueues a create or update
 * request. The fragment itself is the Retrofit callback, so replies come back to onResponse or
 * onFailure. A 200 reply closes the screen and reports to the ResultListener.
 */
package `in`.ixrotor.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.models.Client
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.DatePickerEditText
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import kotlinx.android.synthetic.main.fragment_add_client.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class AddClientFragment : Fragment(), View.OnClickListener, Callback<Client> {

    /**
     * Left uninitialized in create mode, which onActivityCreated detects with isInitialized;
     * updateClientAPI reads clientId from it.
     */
    lateinit var client: Client

    /**
     * Picks both the screen header and whether save calls the update or the create API; set it
     * through update() before the activity is created.
     */
    var isUpdate = false

    companion object {
        /**
         * Result code delivered to the result listener
         */
        const val RESULT_CODE: Int = 131

        /**
         * Arguments stay empty; the client, mode and listener are passed through the setters
         * instead.
         */
        fun newInstance(): AddClientFragment {
            val args = Bundle()
            val fragment = AddClientFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Must be set before a 200 reply arrives, because onResponse reads it and an unset lateinit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var resultCallback: ResultListener

    fun setCallback(resultListener: ResultListener) {
        this.resultCallback = resultListener
    }

    fun setViewObject(client: Client) {
        this.client = client
    }

    fun update(update: Boolean) {
        this.isUpdate = update
    }


    /**
     * View mode: each field is filled and disabled, and the save button is made INVISIBLE, so it
     * keeps its layout space but cannot be tapped.
     */
    fun loadClientValuesUI() {
        edit_client_first_name.setText(client.firstName)
        edit_client_first_name.isEnabled = false

        edit_client_last_name.setText(client.lastName)
        edit_client_last_name.isEnabled = false

        edit_client_mobile_number.setText(client.mobileNo1)
        edit_client_mobile_number.isEnabled = false

        edit_client_email.setText(client.emailId)
        edit_client_email.isEnabled = false

        edit_client_dob.setText(Utilities.convertLongToTime(client.dob))
        edit_client_dob.isEnabled = false

        edit_client_address.setText(client.address)
        edit_client_address.isEnabled = false

        button_client_save.visibility = View.INVISIBLE
    }

    /**
     * Update mode: the same fields are filled, but they stay editable and the save button stays
     * visible.
     */
    fun loadClientValuesForUpdate() {
        edit_client_first_name.setText(client.firstName)
        edit_client_last_name.setText(client.lastName)
        edit_client_mobile_number.setText(client.mobileNo1)
        edit_client_email.setText(client.emailId)
        edit_client_dob.setText(Utilities.convertLongToTime(client.dob))
        edit_client_address.setText(client.address)
    }

    /**
     * The Editable values are put directly; org.json writes them as their text, so dob goes out as
     * the displayed date string rather than the long the model holds.
     */
    private fun createClientAPI() {
        val jsonBody = JSONObject()
        jsonBody.put("firstName", edit_client_first_name.text)
        jsonBody.put("lastName", edit_client_last_name.text)
        jsonBody.put("emailId", edit_client_email.text)
        jsonBody.put("mobileNo1", edit_client_mobile_number.getText())
        jsonBody.put("dob", edit_client_dob.text)
        jsonBody.put("address", edit_client_address.text)

        val body = RequestBody.create(
            MediaType.parse("application/json"),
            jsonBody.toString()
        )

        val apiService = Injection.provideApiService()

        val call = apiService.createClient(body)

        // Asynchronous: nothing is returned here, and the outcome arrives in this fragment's
        // onResponse or onFailure.
        call.enqueue(this)

    }

    private fun updateClientAPI() {
        val jsonBody = JSONObject()
        // Same body as createClientAPI plus clientId sent as a string; this needs client to be
        // set.
        jsonBody.put("clientId", client.clientId.toString())
        jsonBody.put("firstName", edit_client_first_name.text)
        jsonBody.put("lastName", edit_client_last_name.text)
        jsonBody.put("emailId", edit_client_email.text)
        jsonBody.put("mobileNo1", edit_client_mobile_number.getText())
        jsonBody.put("dob", edit_client_dob.text)
        jsonBody.put("address", edit_client_address.text)

        val body = RequestBody.create(
            MediaType.parse("application/json"),
            jsonBody.toString()
        )

        val apiService = Injection.provideApiService()

        val call = apiService.updateClient(body)

        call.enqueue(this)

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Clears the container before inflating; attachToRoot is false because the fragment
        // manager adds the view itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_add_client, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.title =
            resources.getString(R.string.header_add_client)


        // Runs first so the date field and click listener exist in every mode, including view mode
        // where save is hidden.
        setupUI()


        // With isUpdate true but no client, neither branch runs, so the add header and empty form
        // remain.
        if (isUpdate && ::client.isInitialized) {
            //Change header
            (activity as AppCompatActivity).supportActionBar?.title =
                resources.getString(R.string.header_update_client)
            //Load Client Data For update
            loadClientValuesForUpdate()
        } else if (::client.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title =
                resources.getString(R.string.header_view_client)

            loadClientValuesUI()
        }

    }

    fun setupUI() {

        val context = requireContext()

        DatePickerEditText(context, edit_client_dob)

        button_client_save.setOnClickListener(this)
    }


    override fun onClick(v: View?) {

        //Validate form
        if (!validateForm())
            // Validation runs before the network check, so field errors show even when offline.
            return

        //Check Network connectivity
        val context = requireContext()
        if (!Utilities.isNetworkConnected(context)) {
            Utilities.showNetworkError(activity!!, false)
            return
        }

        if (this.isUpdate)
            updateClientAPI()
        else
            createClientAPI()

    }

    /**
     * Validate Form
     *
     * @return False in case of errors
     */
    fun validateForm(): Boolean {

        //Empty First name check
        if (edit_client_first_name.text.isEmpty()) {
            // Returns on the first empty name, so only one field is flagged at a time; the other
            // fields are never checked.
            edit_client_first_name.error = "Please enter Client First Name!"
            return false
        }

        //Empty Last name check
        if (edit_client_last_name.text.isEmpty()) {
            edit_client_last_name.error = "Please enter Client Last Name!"
            return false
        }
        return true
    }

    override fun onFailure(call: Call<Client>, t: Throwable) {
        // A failure after detach is dropped, because requireContext would throw once the fragment
        // is not added.
        if (!isAdded) return
        Timber.d(t.message)
        Toast.makeText(requireContext(), "Client Save Failed!", Toast.LENGTH_LONG).show()
    }

    /**
     * Only 200 counts as success, so any other 2xx is reported as failure. A reply that arrives
     * after the fragment is detached is dropped.
     */
    override fun onResponse(call: Call<Client>, response: Response<Client>) {
        if (!isAdded) return

        if (response.code() == 200) {
            // The screen is popped before the listener is told; the value delivered is
            // call.toString(), the call's text form, not the returned Client.
            Toast.makeText(requireContext(), "Client Saved Successfully!", Toast.LENGTH_LONG).show()
            //Go back to previous Screen
            activity?.onBackPressed()
            //Deliver the results back
            resultCallback.deliverResult(call.toString(), RESULT_CODE)
        } else
            Toast.makeText(
                requireContext(),
                "Client Save Failed - Error code ${response.code()}",
                Toast.LENGTH_LONG
            ).show()
    }


}
