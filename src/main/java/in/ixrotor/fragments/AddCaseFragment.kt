/*
 * Shows a form for one case record and saves it to the API service as a new or updated case.
 * onActivityCreated binds four spinners to the lists held in UserSession, then fills the form from
 * a Case if one was supplied: read-only for viewing, or editable for updating. The save button
 * builds a JSON body from the widgets and enqueues createCase or updateCase with this fragment as
 * the Retrofit callback. On a 200 response it leaves the screen and notifies the ResultListener.
 * setViewObject and update must be called before onActivityCreated, and setCallback before a
 * successful response arrives.
 */
package `in`.ixrotor.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.UserSession
import `in`.ixrotor.adapters.CaseTypeSpinnerAdapter
import `in`.ixrotor.adapters.ClientSpinnerAdapter
import `in`.ixrotor.adapters.CourtsSpinnerAdapter
import `in`.ixrotor.adapters.ForPartiesSpinnerAdapter
import `in`.ixrotor.models.Case
import `in`.ixrotor.models.CaseType
import `in`.ixrotor.models.Client
import `in`.ixrotor.models.Court
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.DatePickerEditText
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The fragment is itself the Retrofit callback, the save button's click listener and the client
 * spinner's selection listener, so every outcome of those routes back into this one instance.
 */
class AddCaseFragment : Fragment(), Callback<Case>, View.OnClickListener, AdapterView.OnItemSelectedListener {

    companion object {
        /**
         * Passed as the code argument to deliverResult after a save succeeds.
         */
        const val RESULT_CODE: Int = 125

        /**
         * The arguments Bundle is left empty: the case, the update flag and the callback reach the
         * fragment only through the setters below, not through its arguments.
         */
        fun newInstance(): AddCaseFragment {
            val args = Bundle()
            val fragmentAddCase = AddCaseFragment()
            fragmentAddCase.arguments = args

            return fragmentAddCase
        }
    }


    /**
     * Read in onResponse without an isInitialized check, so a successful save before setCallback
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var resultCallback: ResultListener
    /**
     * Left uninitialised for a blank add form; onActivityCreated tests ::case.isInitialized to
     * choose between the view, update and add modes, and updateCaseAPI reads its caseId.
     */
    lateinit var case: Case
    /**
     * Chooses updateCaseAPI over createCaseAPI in onClick, and editable over read-only prefill in
     * onActivityCreated.
     */
    var isUpdate = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?): View? {
        // Inflate the layout for this fragment

        container?.removeAllViews()
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_case, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_add_case)
        // The order matters: listeners and spinner adapters are in place before the prefill
        // methods call setSelection, which picks positions inside those adapters.
        setupUI()
        loadCourtSpinner()
        loadClientsSpinner()
        loadForPartiesSpinner()
        loadCaseTypeSpinner()

        // If isUpdate is set and a case exists, the form is prefilled and stays editable. If only
        // a case exists, it is shown read-only. With no case, the blank add form keeps the add
        // title, even when isUpdate is true.
        if(isUpdate && ::case.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_update_case)
            loadCaseValuesforUpdate()
            return
        }
        else if( ::case.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_view_case)
            loadCaseValuesUI()
        }
    }

    /**
     * Each load*Spinner method binds an adapter over one UserSession list, so spinner positions
     * follow that list's indexes, which the prefill methods look up with indexOf.
     */
    fun loadCourtSpinner() {
        val courtsAdapter = CourtsSpinnerAdapter(context!!, UserSession.mUserCourtsList)
        view!!.findViewById<Spinner>(R.id.spinner_case_court_name).adapter = courtsAdapter
    }

    fun loadForPartiesSpinner() {
        val forPartiesAdapter = ForPartiesSpinnerAdapter(context!!, UserSession.mUserForPartiesList)
        view!!.findViewById<Spinner>(R.id.spinner_case_for).adapter = forPartiesAdapter
    }

    fun loadCaseTypeSpinner() {
        val caseTypeAdapter = CaseTypeSpinnerAdapter(context!!, UserSession.mUserCaseTypes)
        view!!.findViewById<Spinner>(R.id.spinner_case_type).adapter = caseTypeAdapter
    }

    fun loadClientsSpinner() {
        val clientsAdapter = ClientSpinnerAdapter(context!!, UserSession.mUserClientsList)
        view!!.findViewById<Spinner>(R.id.spinner_case_client_name).adapter = clientsAdapter
    }

    /**
     * Stores the listener that onResponse notifies after a successful save.
     */
    fun setCallback(resultListener: ResultListener) {
        this.resultCallback = resultListener
    }

    /**
     * Must run before onActivityCreated for the case to be shown or updated.
     */
    fun setViewObject(case: Case) {
        this.case = case
    }

    /**
     * Read both in onActivityCreated and again on each save click.
     */
    fun update(isUpdate: Boolean) {
        this.isUpdate = isUpdate
    }

    /**
     * Read-only view: every field is filled from the case and then disabled, and the save button
     * is hidden so onClick cannot send anything.
     */
    fun loadCaseValuesUI() {
        view!!.findViewById<EditText>(R.id.edit_case_brief_number).setText(case.briefNo)
        view!!.findViewById<EditText>(R.id.edit_case_brief_number).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_number).setText(case.caseNo)
        view!!.findViewById<EditText>(R.id.edit_case_number).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_prev_date).setText(Utilities.convertLongToTime(case.prevDate))
        view!!.findViewById<EditText>(R.id.edit_case_prev_date).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_next_date).setText(Utilities.convertLongToTime(case.nextDate))
        view!!.findViewById<EditText>(R.id.edit_case_next_date).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_mobile).setText(case.mobileNumber)
        view!!.findViewById<EditText>(R.id.edit_case_mobile).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_opposite).setText(case.oppositeParty)
        view!!.findViewById<EditText>(R.id.edit_case_opposite).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_stage).setText(case.stage)
        view!!.findViewById<EditText>(R.id.edit_case_stage).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_subject).setText(case.comments1)
        view!!.findViewById<EditText>(R.id.edit_case_subject).isEnabled = false

        view!!.findViewById<EditText>(R.id.edit_case_remarks).setText(case.comments2)
        view!!.findViewById<EditText>(R.id.edit_case_remarks).isEnabled = false

        //Spinnners
        view!!.findViewById<Spinner>(R.id.spinner_case_client_name).setSelection(UserSession.mUserClientsList.indexOf(case.client))
        view!!.findViewById<Spinner>(R.id.spinner_case_client_name).isEnabled = false

        view!!.findViewById<Spinner>(R.id.spinner_case_for).setSelection(UserSession.mUserForPartiesList.indexOf(case.forParty))
        view!!.findViewById<Spinner>(R.id.spinner_case_for).isEnabled = false

        // A spinner always shows some item, so when the case has no value for this field the
        // spinner is hidden rather than left showing an unrelated entry; INVISIBLE keeps its space
        // in the layout.
        if(case.forParty==null) {
            view!!.findViewById<Spinner>(R.id.spinner_case_for).visibility = View.INVISIBLE
        }

        view!!.findViewById<Spinner>(R.id.spinner_case_type).setSelection(UserSession.mUserCaseTypes.indexOf(case.caseType))
        view!!.findViewById<Spinner>(R.id.spinner_case_type).isEnabled = false

        if(case.caseType==null) {
            view!!.findViewById<Spinner>(R.id.spinner_case_type).visibility = View.INVISIBLE
        }

        view!!.findViewById<Spinner>(R.id.spinner_case_court_name).setSelection(UserSession.mUserCourtsList.indexOf(case.court))
        view!!.findViewById<Spinner>(R.id.spinner_case_court_name).isEnabled = false

        if(case.court==null) {
            view!!.findViewById<Spinner>(R.id.spinner_case_court_name).visibility = View.INVISIBLE
        }

        view!!.findViewById<Button>(R.id.button_case_save).visibility = View.INVISIBLE
    }

    /**
     * Same prefill as the view mode, but the widgets stay enabled and the save button stays
     * visible, so a click sends updateCaseAPI with the edited values.
     */
    fun loadCaseValuesforUpdate() {
        view!!.findViewById<EditText>(R.id.edit_case_brief_number).setText(case.briefNo)
        view!!.findViewById<EditText>(R.id.edit_case_number).setText(case.caseNo)
        view!!.findViewById<EditText>(R.id.edit_case_prev_date).setText(Utilities.convertLongToTime(case.prevDate))
        view!!.findViewById<EditText>(R.id.edit_case_next_date).setText(Utilities.convertLongToTime(case.nextDate))
        view!!.findViewById<EditText>(R.id.edit_case_mobile).setText(case.mobileNumber)
        view!!.findViewById<EditText>(R.id.edit_case_opposite).setText(case.oppositeParty)
        view!!.findViewById<EditText>(R.id.edit_case_stage).setText(case.stage)
        view!!.findViewById<EditText>(R.id.edit_case_subject).setText(case.comments1)
        view!!.findViewById<EditText>(R.id.edit_case_remarks).setText(case.comments2)

        //Spinnners
        view!!.findViewById<Spinner>(R.id.spinner_case_client_name).setSelection(UserSession.mUserClientsList.indexOf(case.client))
        view!!.findViewById<Spinner>(R.id.spinner_case_for).setSelection(UserSession.mUserForPartiesList.indexOf(case.forParty))
        view!!.findViewById<Spinner>(R.id.spinner_case_type).setSelection(UserSession.mUserCaseTypes.indexOf(case.caseType))
        view!!.findViewById<Spinner>(R.id.spinner_case_court_name).setSelection(UserSession.mUserCourtsList.indexOf(case.court))
    }

    /**
     * Needs the inflated view, which is why it runs from onActivityCreated rather than from
     * onCreateView.
     */
    fun setupUI() {
        DatePickerEditText(requireContext(), view!!.findViewById(R.id.edit_case_prev_date))
        DatePickerEditText(requireContext(), view!!.findViewById(R.id.edit_case_next_date))

        view!!.findViewById<Button>(R.id.button_case_save).setOnClickListener(this)
        view!!.findViewById<Spinner>(R.id.spinner_case_client_name).onItemSelectedListener = this
    }

    /**
     * Reads selectedItem rather than position and casts it to Client, so the adapter's items must
     * be Client objects. Picking a client replaces any text in the mobile field, hand edits
     * included, with that client's mobileNo1.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        //Get the mobile number of the selected client and update the mobile number edittext
        this.view!!.findViewById<EditText>(R.id.edit_case_mobile).setText((this.view!!.findViewById<Spinner>(R.id.spinner_case_client_name).selectedItem as Client).mobileNo1)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    fun validateForm(): Boolean {
        return true
    }

    /**
     * Sends the current widget values, not the fields of the loaded case; only caseId comes from
     * the case. The id fields are sent as strings built with templates.
     */
    private fun updateCaseAPI() {
        val jsonObjects = JSONObject().apply {
            put("caseId", "${case.caseId}")
            put("briefNo", view!!.findViewById<EditText>(R.id.edit_case_brief_number).text)
            put("caseNo", view!!.findViewById<EditText>(R.id.edit_case_number).text)
            put("clientId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_client_name).selectedItem as Client).clientId}")
            put("courtId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_court_name).selectedItem as Court).courtId}")
            put("caseTypeId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_type).selectedItem as CaseType).caseTypeId}")
            // The for-party spinner's items are cast to String, so its adapter must hold plain
            // strings.
            put("forParty", view!!.findViewById<Spinner>(R.id.spinner_case_for).selectedItem as String)
            put("oppositeParty", view!!.findViewById<EditText>(R.id.edit_case_opposite).text)

            // An empty date field leaves its key out of the JSON. Non-empty text is turned into a
            // long by convertTimeToLongUTC.
            if(view!!.findViewById<EditText>(R.id.edit_case_prev_date).text.isNotEmpty()) {
                put("prevDate", Utilities.convertTimeToLongUTC(view!!.findViewById<EditText>(R.id.edit_case_prev_date).text.toString()))
            }
            if(view!!.findViewById<EditText>(R.id.edit_case_next_date).text.isNotEmpty()) {
                put("nextDate", Utilities.convertTimeToLongUTC(view!!.findViewById<EditText>(R.id.edit_case_next_date).text.toString()))
            }
            put("mobileNo", view!!.findViewById<EditText>(R.id.edit_case_mobile).text)
            put("stage", view!!.findViewById<EditText>(R.id.edit_case_stage).text)
            put("comments1", view!!.findViewById<EditText>(R.id.edit_case_subject).text)
            put("comments2", view!!.findViewById<EditText>(R.id.edit_case_remarks).text)
            // Both requests always send isOpen as true.
            put("isOpen", true)
        }
        // The JSON object is sent as a string body marked application/json. enqueue runs the call
        // asynchronously and reports back through onResponse or onFailure on this fragment.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObjects.toString())

        val apiService = Injection.provideApiService()

        apiService.updateCase(requestBody).enqueue(this)
    }

    /**
     * Builds the same body as updateCaseAPI, except that it has no caseId and adds a date field.
     */
    private fun createCaseAPI() {
        val jsonObjects = JSONObject().apply {
            put("briefNo", view!!.findViewById<EditText>(R.id.edit_case_brief_number).text)
            put("caseNo", view!!.findViewById<EditText>(R.id.edit_case_number).text)
            put("clientId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_client_name).selectedItem as Client).clientId}")
            put("courtId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_court_name).selectedItem as Court).courtId}")
            put("caseTypeId", "${(view!!.findViewById<Spinner>(R.id.spinner_case_type).selectedItem as CaseType).caseTypeId}")
            put("forParty", view!!.findViewById<Spinner>(R.id.spinner_case_for).selectedItem as String)
            put("oppositeParty", view!!.findViewById<EditText>(R.id.edit_case_opposite).text)

            // The device clock's epoch milliseconds at the moment of saving.
            put("date", System.currentTimeMillis())

            if(view!!.findViewById<EditText>(R.id.edit_case_prev_date).text.isNotEmpty()) {
                put("prevDate", Utilities.convertTimeToLongUTC(view!!.findViewById<EditText>(R.id.edit_case_prev_date).text.toString()))
            }
            if(view!!.findViewById<EditText>(R.id.edit_case_next_date).text.isNotEmpty()) {
                put("nextDate", Utilities.convertTimeToLongUTC(view!!.findViewById<EditText>(R.id.edit_case_next_date).text.toString()))
            }
            put("mobileNo", view!!.findViewById<EditText>(R.id.edit_case_mobile).text)
            put("stage", view!!.findViewById<EditText>(R.id.edit_case_stage).text)
            put("comments1", view!!.findViewById<EditText>(R.id.edit_case_subject).text)
            put("comments2", view!!.findViewById<EditText>(R.id.edit_case_remarks).text)
            put("isOpen", true)
        }
        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObjects.toString())

        val apiService = Injection.provideApiService()

        apiService.createCase(requestBody).enqueue(this)
    }

    override fun onFailure(call: Call<Case>, t: Throwable) {
        // The call can finish after the fragment has been detached. Without this guard,
        // requireContext would throw.
        if (!isAdded) return
        Timber.d(t.message)
        Toast.makeText(requireContext(), "Case Save Failed!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<Case>, response: Response<Case>) {
        if (!isAdded) return
        // Only exactly 200 counts as success. A 201, for example, falls to the else branch and
        // shows "Error code 201".
        if(response.code()==200) {
            Toast.makeText(requireContext(), "Case Saved Successfully!", Toast.LENGTH_LONG).show()
            // The screen is popped first, and the listener is then given call.toString(), not the
            // returned Case body.
            activity?.onBackPressed()
            resultCallback.deliverResult(call.toString(), RESULT_CODE)
        }
        else {
            Toast.makeText(requireContext(), "Case Save Failed - Error code ${response.code()}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onClick(v: View?) {
        if (validateForm()) {
            //Check network connectivity
            if (Utilities.isNetworkConnected(requireContext())) {
                // Read at click time, so the mode in force at save time decides between update and
                // create.
                if(isUpdate) {
                    updateCaseAPI()
                }
                else {
                    createCaseAPI()
                }
            }
            else {
                Utilities.showNetworkError(activity!!, false)
            }
        }
    }
}
