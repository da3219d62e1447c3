/*
 * Shows a court form in one of three modes and sends new or edited court values to the API. The
 * host passes a court, the update flag and a result listener through setters before the activity
 * is created. onActivityCreated then picks create, read-only view or edit mode from those values.
 * Pressing save checks the name and the network, builds a JSON body from the three text fields and
 * enqueues a create or update call, with this fragment as the Retrofit callback. A 200 response
 * closes the screen and reports RESULT_CODE to the listener.
 */
package `in`.ixrotor.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.models.Court
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class AddCourtFragment : Fragment(), View.OnClickListener, Callback<Court> {

    /**
     * Must be set through setCallback before a 200 response arrives, or reading this lateinit
     * property throws UninitializedPropertyAccessException.
     */
    lateinit var resultCallback: ResultListener
    lateinit var court: Court

    /**
     * Decides both the edit mode shown and whether save calls the update or the create endpoint.
     */
    var isUpdate: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Clears any views already in the container so this form is not drawn over earlier
        // content.
        container?.removeAllViews()
        return inflater.inflate(`in`.ixrotor.R.layout.fragment_add_court, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<Button>(R.id.button_court_save).setOnClickListener(this)

        (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_add_court)

        // Example: update(true) plus setViewObject gives the editable update screen; setViewObject
        // alone gives the read-only view; with no court the empty create form keeps the add title.
        if (this.isUpdate && this::court.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_update_court)
            loadCourtValuesForUpdate()
        } else if (this::court.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_view_court)
            loadCourtValuesUI()
        }
    }

    fun setCallback(resultListener: ResultListener) {
        this.resultCallback = resultListener
    }

    fun setViewObject(court: Court) {
        this.court = court
    }

    fun update(update: Boolean) {
        this.isUpdate = update
    }

    /**
     * Read-only mode: fills and disables every field and hides the save button, which still keeps
     * its space in the layout.
     */
    fun loadCourtValuesUI() {
        view!!.findViewById<EditText>(R.id.edit_court_name).setText(court.name)
        view!!.findViewById<EditText>(R.id.edit_court_name).isEnabled = false
        view!!.findViewById<EditText>(R.id.edit_court_place).setText(court.place)
        view!!.findViewById<EditText>(R.id.edit_court_place).isEnabled = false
        view!!.findViewById<EditText>(R.id.edit_court_designation).setText(court.designation)
        view!!.findViewById<EditText>(R.id.edit_court_designation).isEnabled = false
        view!!.findViewById<Button>(R.id.button_court_save).visibility = View.INVISIBLE
    }


    /**
     * Edit mode: pre-fills the fields but leaves them and the save button enabled.
     */
    fun loadCourtValuesForUpdate() {
        view!!.findViewById<EditText>(R.id.edit_court_name).setText(court.name)
        view!!.findViewById<EditText>(R.id.edit_court_place).setText(court.place)
        view!!.findViewById<EditText>(R.id.edit_court_designation).setText(court.designation)
    }

    /**
     * Nothing is sent unless the name is filled and the network is up; an empty name only shows an
     * error on that field.
     */
    override fun onClick(v: View?) {
        if (validateForm()) {
            if (!Utilities.isNetworkConnected(requireContext())) {
                Utilities.showNetworkError(activity!!, false)
            } else {
                if (this.isUpdate) {
                    updateCourtAPI()
                } else {
                    createCourtAPI()
                }

            }
        } else {
            view!!.findViewById<EditText>(R.id.edit_court_name).error = "Please enter Court Name!"
        }
    }

    /**
     * Only the name is required, so place and designation may be blank.
     */
    fun validateForm(): Boolean {
        var valid = true
        if (view!!.findViewById<EditText>(R.id.edit_court_name).text.isEmpty()) {
            valid = false
        }
        return valid
    }

    private fun updateCourtAPI() {
        val json = JSONObject()
        // The id comes from the court given to setViewObject, because the form has no field for
        // it.
        json.put("courtId", court.courtId.toString())
        json.put("name", view!!.findViewById<EditText>(R.id.edit_court_name).text)
        json.put("place", view!!.findViewById<EditText>(R.id.edit_court_place).text)
        json.put("designation", view!!.findViewById<EditText>(R.id.edit_court_designation).text)

        // Both requests send the body as JSON built from the current field contents.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString())
        val service = Injection.provideApiService()
        service.updateCourt(requestBody).enqueue(this)
    }

    private fun createCourtAPI() {

        val json = JSONObject()
        json.put("name", view!!.findViewById<EditText>(R.id.edit_court_name).text)
        json.put("place", view!!.findViewById<EditText>(R.id.edit_court_place).text)
        json.put("designation", view!!.findViewById<EditText>(R.id.edit_court_designation).text)

        val requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString())
        val service = Injection.provideApiService()
        service.createCourt(requestBody).enqueue(this)
    }

    override fun onFailure(call: Call<Court>, t: Throwable) {
        // The reply can arrive after the fragment is detached, when requireContext would throw, so
        // it is ignored.
        if (!isAdded) return
        Timber.d(t.message)
        Toast.makeText(requireContext(), "Court Save Failed!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<Court>, response: Response<Court>) {
        if (!isAdded) return
        // Only status 200 counts as success; every other code, including other 2xx codes, shows
        // the failure toast.
        if (response.code() == 200) {
            Toast.makeText(requireContext(), "Court Saved Successfully!", Toast.LENGTH_LONG).show()
            activity?.onBackPressed()
            // The listener gets the call's string form together with RESULT_CODE after the screen
            // has been popped.
            this.resultCallback.deliverResult(call.toString(), RESULT_CODE)
        } else {
            Toast.makeText(requireContext(), "Court Save Failed - Error code " + response.code(), Toast.LENGTH_LONG).show()
        }
    }

    companion object {

        /**
         * Identifies this fragment's result to the ResultListener.
         */
        const val RESULT_CODE = 130

        /**
         * The arguments bundle stays empty; the court, the mode and the listener are passed only
         * through the setters.
         */
        fun newInstance(): AddCourtFragment {
            val args = Bundle()
            val fragment = AddCourtFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
