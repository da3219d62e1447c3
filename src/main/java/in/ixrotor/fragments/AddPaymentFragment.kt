/*
 * Shows a form for creating, editing or viewing one party payment and saves it through the API.
 * The caller sets the payment, the update flag and the result listener before the activity is
 * created, because onActivityCreated reads them once to choose the mode. If isUpdate is set and a
 * payment exists, the form is editable and prefilled; if only a payment exists, it is read-only;
 * otherwise it is blank. A save click checks the form and the network, posts the fields as JSON,
 * and handles the reply in onResponse or onFailure.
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
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.service.APIService
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.DatePickerEditText
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import kotlinx.android.synthetic.main.fragment_add_payment.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class AddPaymentFragment : Fragment(), View.OnClickListener, Callback<PartyPayment?> {


    companion object {
        const val RESULT_CODE = 129
        /**
         * Each newInstance call overwrites this static reference with the newest fragment.
         */
        private lateinit var fragmentAddPayment: AddPaymentFragment

        fun newInstance(): AddPaymentFragment {
            val args = Bundle()
            fragmentAddPayment = AddPaymentFragment()
            fragmentAddPayment.arguments = args
            return fragmentAddPayment
        }
    }

    /**
     * This must be set through setCallback before a save succeeds, or onResponse throws because
     * the property is still uninitialized.
     */
    lateinit var resultCallback: ResultListener
    var isUpdate: Boolean = false
    lateinit var payment: PartyPayment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears the container first, and inflates with attachToRoot false because the fragment
        // manager attaches the view itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_add_payment, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_add_payment)

        setupUI()
        // The update title and editable prefill need both the flag and a payment. A payment
        // without the flag gives the read-only view case.
        if (isUpdate && ::payment.isInitialized) {
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_update_payment)
            loadPaymentValuesforUpdate()
        } else if (::payment.isInitialized) {
            //Its view Case
            (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.header_view_payment)
            loadPaymentValuesUI()
        }
    }

    fun setupUI() {

        DatePickerEditText(requireContext(), edit_payment_date)
        button_payment_save.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (validateForm()) {
            if (!Utilities.isNetworkConnected(requireContext())) {

                Utilities.showNetworkError(activity!!, false)
            } else {
                // Only isUpdate picks the endpoint, whether or not a payment was loaded.
                if (isUpdate) {
                    updatePartyPaymentAPI()
                } else {
                    createPartyPaymentAPI()
                }
            }
        }
    }

    fun setCallback(resultListener: ResultListener) {
        resultCallback = resultListener
    }

    fun setViewObject(payment: PartyPayment) {
        this.payment = payment
    }

    fun update(update: Boolean) {
        isUpdate = update
    }

    /**
     * Read-only mode fills and disables every input. It hides the save button with INVISIBLE, so
     * its layout space is kept.
     */
    fun loadPaymentValuesUI() {
        edit_payment_name.setText(payment.partyName)
        edit_payment_name.isEnabled = false
        edit_payment_fees.setText(payment.totalFees)
        edit_payment_fees.isEnabled = false
        edit_payment_date.setText(Utilities.convertLongToTime(payment.date))
        edit_payment_date.isEnabled = false

        if (payment.partPayment) {
            radio_payment_part_yes.isChecked = true
        } else {
            radio_payment_part_no.isChecked = true
        }
        radio_payment_part_yes.isEnabled = false
        radio_payment_part_no.isEnabled = false
        button_payment_save.visibility = View.INVISIBLE

    }


    /**
     * Same prefill as the view mode, but the fields stay enabled and the save button stays
     * visible.
     */
    fun loadPaymentValuesforUpdate() {
        edit_payment_name.setText(payment.partyName)
        edit_payment_fees.setText(payment.totalFees)
        edit_payment_date.setText(Utilities.convertLongToTime(payment.date))
        if (payment.partPayment) {
            radio_payment_part_yes.isChecked = true
        } else {
            radio_payment_part_no.isChecked = true
        }
    }


    private fun createPartyPaymentAPI() {
        // Only the yes button is read, so if neither button is checked, partPayment is sent as
        // "false". The value goes as a string, not a JSON boolean.
        val isPart = radio_payment_part_yes.isChecked;

        val jsonBody = JSONObject()
        // The Editable values are stored as objects and written as strings when the JSON is
        // serialized, so fees and date go exactly as typed. The date is the displayed text, not
        // the long it was loaded from.
        jsonBody.put("partyName", edit_payment_name.text)
        jsonBody.put("totalFees", edit_payment_fees.text)
        jsonBody.put("partPayment", isPart.toString())
        jsonBody.put("date", edit_payment_date.text)

        val body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString())

        val apiService: APIService = Injection.provideApiService();
        apiService.createPartyPayment(body).enqueue(this)

    }

    private fun updatePartyPaymentAPI() {
        val isPart = radio_payment_part_yes.isChecked;

        val jsonBody = JSONObject()
        // Adds the id of the loaded payment, so this path depends on setViewObject having been
        // called.
        jsonBody.put("partyPaymentId", payment.partyPaymentId.toString())
        jsonBody.put("partyName", edit_payment_name.text)
        jsonBody.put("totalFees", edit_payment_fees.text)
        jsonBody.put("partPayment", isPart.toString())
        jsonBody.put("date", edit_payment_date.text)

        val body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString())

        val apiService: APIService = Injection.provideApiService();
        apiService.updatePartyPayment(body).enqueue(this)

    }

    /**
     * Checks run in order and stop at the first empty field, so only one error shows at a time.
     * Text that is only spaces passes.
     */
    fun validateForm(): Boolean {
        if (edit_payment_name.text.isEmpty()) {
            edit_payment_name.error = "Please enter Party Name!"
            return false
        }
        if (edit_payment_fees.text.isEmpty()) {
            edit_payment_fees.error = "Please enter Party Fees!"
            return false
        }
        if (edit_payment_date.text.isEmpty()) {
            edit_payment_date.error = "Please set Payment date!"
            return false
        }
        return true

    }

    override fun onFailure(call: Call<PartyPayment?>, t: Throwable) {
        // The reply can arrive after the fragment is detached, and requireContext would then
        // throw.
        if (!isAdded) return
        Timber.d(t.message);
        Toast.makeText(requireContext(), "Party Payment Save Failed!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<PartyPayment?>, response: Response<PartyPayment?>) {
        if (!isAdded) return
        // Only exactly 200 counts as success. A 201, for example, shows "Error code 201".
        if (response.code() == 200) {
            Toast.makeText(requireContext(), "Party Payment Saved Successfully!", Toast.LENGTH_LONG).show()
            // Goes back first, then reports RESULT_CODE 129 with the call's string form to the
            // listener.
            activity?.onBackPressed();
            resultCallback.deliverResult(call.toString(), RESULT_CODE);
        } else {
            Toast.makeText(requireContext(), "Payment Save Failed - Error code " + response.code(), Toast.LENGTH_LONG).show()
        }

    }
}
