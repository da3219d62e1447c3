/*
 * Provides a form fragment for creating, updating or viewing a single case type name. Before the
 * fragment is shown, the caller configures it with setViewObject, update and setCallback.
 * onActivityCreated then picks a mode from that state: editable and prefilled for update,
 * read-only for viewing, or blank for create. The save click validates the field, checks
 * connectivity and posts a JSON body through the API service. The fragment is its own Retrofit
 * callback: it shows a toast, pops back and notifies the listener with RESULT_CODE.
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
import `in`.ixrotor.models.CaseType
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

class AddCaseTypeFragment : Fragment(), Callback<CaseType>, View.OnClickListener {

    /**
     * If this is never set, the fragment stays in blank create mode.
     */
    lateinit var caseType: CaseType
    var isUpdate = false
    /**
     * Must be set through setCallback before a successful save, because onResponse reads it
     * unguarded and an unset lateinit throws.
     */
    lateinit var resultCallback: ResultListener

    companion object {

        const val RESULT_CODE = 133
        /**
         * Holds only the most recent instance, since each newInstance call overwrites it.
         */
        private lateinit var fragmentAddCaseType: AddCaseTypeFragment

        fun newInstance(): AddCaseTypeFragment {
            val args = Bundle()
            fragmentAddCaseType = AddCaseTypeFragment()
            fragmentAddCaseType.arguments = args
            return fragmentAddCaseType
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears every existing child of the container before inflating, so the new layout
        // replaces whatever was shown there.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_add_case_type, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val saveButton = view!!.findViewById<Button>(R.id.button_case_type_save)
        saveButton.setOnClickListener(this)
        (activity as AppCompatActivity).supportActionBar?.setTitle(resources.getString(R.string.header_add_case_type))

        // An update needs both the flag and a case type. A case type without the flag means
        // view-only mode.
        if (isUpdate && ::caseType.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(resources.getString(R.string.header_update_casetype))
            loadCaseTypeValuesForUpdate()
        } else if (::caseType.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(resources.getString(R.string.header_view_casetype))
            loadCaseTypeValuesUI()
        }
    }

    fun setCallback(resultListener: ResultListener) {
        resultCallback = resultListener
    }

    override fun onClick(v: View?) {
        if (validateForm()) {
            // When offline, the error is shown and no request is sent.
            if (!Utilities.isNetworkConnected(requireContext())) {
                Utilities.showNetworkError(activity!!, false)
            } else {
                if (isUpdate) {
                    updateCaseTypeAPI()
                } else {
                    createCaseTypeAPI()
                }
            }
        }
    }

    /**
     * INVISIBLE hides the save button but still reserves its space in the layout.
     */
    fun loadCaseTypeValuesUI() {
        val edtCaseType = view!!.findViewById<EditText>(R.id.edit_case_type)
        edtCaseType.setText(caseType.caseType)
        edtCaseType.isEnabled = false
        val saveButton = view!!.findViewById<Button>(R.id.button_case_type_save)
        saveButton.visibility = View.INVISIBLE
    }

    fun loadCaseTypeValuesForUpdate() {
        val edtCaseType = view!!.findViewById<EditText>(R.id.edit_case_type)
        edtCaseType.setText(caseType.caseType)
    }

    fun setViewObject(caseType: CaseType) {
        this.caseType = caseType
    }

    fun update(update: Boolean) {
        this.isUpdate = update
    }

    fun validateForm(): Boolean {
        val edtCaseType = view!!.findViewById<EditText>(R.id.edit_case_type)
        // Only a zero-length field is rejected, so whitespace-only input passes.
        if (edtCaseType.text.isEmpty()) {
            edtCaseType.error = "Please enter CaseType Name!"
            return false
        } else {
            return true
        }
    }

    private fun createCaseTypeAPI() {
        val params = JSONObject()
        val edtCaseType = view!!.findViewById<EditText>(R.id.edit_case_type)
        params.put("caseType", edtCaseType.text)

        val body = RequestBody.create(MediaType.parse("application/json"), params.toString())
        val service = Injection.provideApiService()
        service.createCaseType(body).enqueue(this)
    }

    private fun updateCaseTypeAPI() {
        val params = JSONObject()
        // The id is sent as a JSON string rather than a number.
        params.put("caseTypeId", caseType.caseTypeId.toString())
        val edtCaseType = view!!.findViewById<EditText>(R.id.edit_case_type)
        params.put("caseType", edtCaseType.text)

        val body = RequestBody.create(MediaType.parse("application/json"), params.toString())
        val service = Injection.provideApiService()
        service.updateCaseType(body).enqueue(this)
    }

    override fun onFailure(call: Call<CaseType>, t: Throwable) {
        // The response can arrive after the fragment is detached, and requireContext would then
        // throw.
        if (!isAdded) return
        Timber.d(t.message)
        Toast.makeText(requireContext(), "CaseType Save Failed!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<CaseType>, response: Response<CaseType>) {
        if (!isAdded) return
        // Only status 200 counts as success. For example, a 201 reply is reported as "Error code
        // 201".
        if (response.code() == 200) {
            Toast.makeText(requireContext(), "CaseType Saved Successfully!", Toast.LENGTH_LONG).show()
            // The fragment is popped first, and then the listener is told; it receives the call's
            // string form, not the response body.
            activity?.onBackPressed()
            resultCallback.deliverResult(call.toString(), RESULT_CODE)
        } else {
            Toast.makeText(requireContext(), "CaseType Save Failed - Error code " + response.code(), Toast.LENGTH_LONG).show()
        }
    }
}
