/*
 * Builds one of several alert dialogs, picked by a DialogType stored in the fragment's arguments,
 * and reports the user's choice through a ResultListener as a string payload plus a result code.
 * newInstance packs the type, the text and an optional end-activity flag into a Bundle.
 * onCreateDialog unpacks them through extractArguments and hands off to a setup method that
 * inflates a layout and wires its buttons. Some setup methods return a finished dialog; others
 * only fill the builder, which onCreateDialog then creates. setCallback must run before any
 * result-delivering button is tapped, because resultCallback is lateinit.
 */
package `in`.ixrotor.utils

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TimePicker
import `in`.ixrotor.R
import `in`.ixrotor.fragments.CasesListFragment
import timber.log.Timber

class CaseDiaryDialogFragment : DialogFragment() {

    /**
     * Reading this before setCallback assigns it throws UninitializedPropertyAccessException, so a
     * tap on Set, OK or Yes with no listener set crashes.
     */
    lateinit var resultCallback: ResultListener
    lateinit var mDialogText: String
    /**
     * Only extractArguments assigns this, so a fragment built without arguments throws when the
     * when below reads it.
     */
    lateinit var mDialogType: DialogType
    /**
     * Read only by the network-error OK button; when true, tapping it also finishes the host
     * activity.
     */
    private var endActivity: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = activity!!.layoutInflater
        if (arguments != null) {
            extractArguments(arguments!!)
        }

        // Types whose setup method returns a Dialog return straight away; SET_REMINDER and LOGOUT
        // only configure the builder and fall through to builder.create(); ERROR reaches the else
        // branch and yields a dialog with no title, message or view.
        when (mDialogType) {
            DialogType.NETWORK_ERROR -> {
                return setupNetworkErrorDialog(inflater, builder)
            }
            DialogType.SET_REMINDER -> {
                setupReminderDialog(inflater, builder)
            }
            DialogType.LOGOUT -> {
                setupLogoutDialog(inflater, builder)
            }
            DialogType.LOADING -> {
                return setupLoading(inflater, builder)
            }
            DialogType.CLOSE -> {
                return setupConfirmCloseDialog(inflater, builder)
            }
            DialogType.DELETE -> {
                return setupConfirmDeleteDialog(inflater, builder)
            }
            DialogType.COLOR_PICKER -> {
                return setupColorPickerDialog(inflater, builder)
            }
            else -> {
            }
        }
        return builder.create()
    }

    fun extractArguments(args: Bundle) {
        // A missing key gives null, and the non-null cast then throws, so the bundle must come
        // from newInstance or carry the same keys.
        mDialogType = args.getSerializable(DIALOG_TYPE_KEY) as DialogType
        // Both newInstance overloads always store the text, so the non-null assertion holds for
        // fragments they build.
        mDialogText = args.getString(DIALOG_TEXT_KEY)!!
        // This overwrites any value set earlier through setEndActivity, defaulting to false when
        // the key is absent.
        endActivity = args.getBoolean(ACTIVITY_KILL_KEY, false)
    }

    @SuppressLint("NewApi")
    fun setupReminderDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder) {
        alertDialogBuilder.setTitle("Set Reminder")
        alertDialogBuilder.setMessage("Next Date - " + mDialogText)
        val view = inflater.inflate(R.layout.dialog_reminder, null)
        val dialogBtnSet = view.findViewById<Button>(R.id.dialog_btn_set)
        val dialogBtnCancel = view.findViewById<Button>(R.id.dialog_btn_cancel)
        val pickerDate = view.findViewById<DatePicker>(R.id.datepicker_reminder)
        val pickerTime = view.findViewById<TimePicker>(R.id.timepicker_reminder)

        dialogBtnSet.setOnClickListener {
            val day = pickerDate.dayOfMonth
            // DatePicker months run from 0, so a March pick reads 2 and becomes 3 here.
            val month = pickerDate.month + 1
            val year = pickerDate.year
            val hour = pickerTime.hour
            val minute = pickerTime.minute
            // Fields are not zero-padded: day 5, month index 2, hour 9 and minute 7 give
            // "5/3/<year> 9:7", and Utilities.convertTimeToLong must accept that form.
            val date = "$day/$month/$year $hour:$minute"
            val reminderTime: Long = Utilities.convertTimeToLong(date)
            Timber.d("Selected Date Time - $date")
            // The reminder is sent as the decimal string of the Long, with CasesListFragment's
            // reminder code so the listener can tell it from other results.
            resultCallback.deliverResult(reminderTime.toString(), CasesListFragment.RESULT_CODE_REMINDER)

            dismiss()
        }

        dialogBtnCancel.setOnClickListener { dismiss() }
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)
    }

    // The chosen color resource is delivered as its string form
    @SuppressLint("ResourceType")
    fun setupColorPickerDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder): Dialog {
        alertDialogBuilder.setTitle("Select Highlight Color")
        val view = inflater.inflate(R.layout.dialog_color_picker, null)
        val okBtn = view.findViewById<Button>(R.id.dialog_btn_ok)
        // The radio buttons are checked in a fixed order and the first checked one wins; if none
        // is checked, light_blue is sent.
        okBtn.setOnClickListener(View.OnClickListener {
            val colorString: String
            if (view.findViewById<RadioButton>(R.id.radio_color_blue).isChecked) {
                colorString = resources.getString(R.color.blue)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_green).isChecked) {
                colorString = resources.getString(R.color.green)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_yellow).isChecked) {
                colorString = resources.getString(R.color.yellow)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_grey).isChecked) {
                colorString = resources.getString(R.color.grey)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_white).isChecked) {
                colorString = resources.getString(R.color.white)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_pink).isChecked) {
                colorString = resources.getString(R.color.pink)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_violet).isChecked) {
                colorString = resources.getString(R.color.violet)
            } else if (view.findViewById<RadioButton>(R.id.radio_color_red).isChecked) {
                colorString = resources.getString(R.color.red)
            } else {
                colorString = resources.getString(R.color.light_blue)
            }

            resultCallback.deliverResult(colorString, CasesListFragment.RESULT_CODE_COLOR_PICKER)
            dismiss()
        })
        val cancelBtn = view.findViewById<Button>(R.id.dialog_btn_cancel)
        cancelBtn.setOnClickListener(View.OnClickListener { dismiss() })

        alertDialogBuilder.setView(view)
        // Fragment-level non-cancelable: back presses and outside taps do not close it, so only
        // the OK or Cancel buttons end it.
        setCancelable(false)

        return alertDialogBuilder.create()
    }

    fun setupNetworkErrorDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder): Dialog {
        alertDialogBuilder.setTitle("Error")
        val view = inflater.inflate(R.layout.dialog_network, null)
        val dialogTextView = view.findViewById<TextView>(R.id.textView_dialog_network)
        dialogTextView.text = mDialogText
        val okBtn = view.findViewById<Button>(R.id.dialog_btn_ok)
        // The dialog is dismissed first; then, only if endActivity is set, the host activity is
        // finished as well.
        okBtn.setOnClickListener(View.OnClickListener {
            dismiss()
            if (endActivity) {
                activity!!.finish()
            }
        })

        alertDialogBuilder.setView(view)
        setCancelable(false)

        return alertDialogBuilder.create()
    }

    fun setupConfirmDeleteDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder): Dialog {
        alertDialogBuilder.setTitle("Delete!")
        val view = inflater.inflate(R.layout.dialog_delete_confirm, null)
        // The delete layout reuses the network dialog's TextView id for its message.
        val dialogTextView = view.findViewById<TextView>(R.id.textView_dialog_network)
        dialogTextView.text = mDialogText
        val okBtn = view.findViewById<Button>(R.id.dialog_btn_yes)
        okBtn.setOnClickListener(View.OnClickListener {
            // The payload is empty; the listener tells delete from close by the result code alone.
            resultCallback.deliverResult("", RESULT_CODE_DELETE)
            dismiss()
        })
        val cancelBtn = view.findViewById<Button>(R.id.dialog_btn_no)
        cancelBtn.setOnClickListener(View.OnClickListener { dismiss() })

        alertDialogBuilder.setView(view)
        setCancelable(false)

        return alertDialogBuilder.create()
    }

    fun setupConfirmCloseDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder): Dialog {
        alertDialogBuilder.setTitle("Close Case")
        // Close shares the delete layout and differs only in its title and result code.
        val view = inflater.inflate(R.layout.dialog_delete_confirm, null)
        val dialogTextView = view.findViewById<TextView>(R.id.textView_dialog_network)
        dialogTextView.text = mDialogText
        val okBtn = view.findViewById<Button>(R.id.dialog_btn_yes)
        okBtn.setOnClickListener(View.OnClickListener {
            resultCallback.deliverResult("", RESULT_CODE_CLOSE)
            dismiss()
        })
        val cancelBtn = view.findViewById<Button>(R.id.dialog_btn_no)
        cancelBtn.setOnClickListener(View.OnClickListener { dismiss() })

        alertDialogBuilder.setView(view)
        setCancelable(false)

        return alertDialogBuilder.create()
    }

    fun setupLoading(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder): Dialog {
        // The loading dialog has no buttons and cannot be cancelled, so whoever shows it must
        // dismiss it.
        alertDialogBuilder.setView(inflater.inflate(R.layout.dialog_loading, null))
        alertDialogBuilder.setCancelable(false)

        val dialog = alertDialogBuilder.create()

        if (dialog != null) {
            val dialogWindow = dialog.getWindow()
            // A transparent window background leaves only the inflated layout visible, without the
            // usual dialog frame.
            dialogWindow?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        return dialog
    }

    fun setupLogoutDialog(inflater: LayoutInflater, alertDialogBuilder: AlertDialog.Builder) {
    }

    fun setCallback(resultListener: ResultListener) {
        resultCallback = resultListener
    }

    /**
     * ERROR has no matching branch in onCreateDialog and LOGOUT's setup adds nothing, so both show
     * an empty dialog.
     */
    enum class DialogType {
        SET_REMINDER,
        LOGOUT,
        ERROR,
        LOADING,
        NETWORK_ERROR,
        COLOR_PICKER,
        DELETE,
        CLOSE
    }

    fun getEndActivity(): Boolean {
        return endActivity
    }

    /**
     * A value set here before onCreateDialog is replaced by extractArguments whenever arguments
     * exist.
     */
    fun setEndActivity(endActivity: Boolean) {
        this.endActivity = endActivity
    }

    companion object {
        /**
         * These codes tell the listener which confirmation fired. Reminder and color results use
         * CasesListFragment's RESULT_CODE_REMINDER (128) and RESULT_CODE_COLOR_PICKER (129).
         */
        const val RESULT_CODE_DELETE = 199
        /**
         * These differ from CasesListFragment's codes, so a single listener can route all five
         * result kinds by code.
         */
        const val RESULT_CODE_CLOSE = 198

        /**
         * These keys tie newInstance to extractArguments; renaming one side without the other
         * leaves the values unread.
         */
        val DIALOG_TYPE_KEY = "DialogType"
        val DIALOG_TEXT_KEY = "DialogText"
        val ACTIVITY_KILL_KEY = "EndActivity"

        /**
         * This overload stores no ACTIVITY_KILL_KEY, so endActivity comes out false and the
         * network dialog's OK button only dismisses.
         */
        fun newInstance(dialogType: DialogType, dialogText: String): CaseDiaryDialogFragment {
            val dialogFragment = CaseDiaryDialogFragment()

            val bundle = Bundle()
            bundle.putSerializable(DIALOG_TYPE_KEY, dialogType)
            bundle.putString(DIALOG_TEXT_KEY, dialogText)
            dialogFragment.setArguments(bundle)

            return dialogFragment
        }

        fun newInstance(dialogType: DialogType, dialogText: String, endactivity: Boolean): CaseDiaryDialogFragment {
            val dialogFragment = CaseDiaryDialogFragment()

            val bundle = Bundle()
            bundle.putSerializable(DIALOG_TYPE_KEY, dialogType)
            bundle.putString(DIALOG_TEXT_KEY, dialogText)
            // Stored only by this overload; extractArguments reads it back into endActivity.
            bundle.putBoolean(ACTIVITY_KILL_KEY, endactivity)
            dialogFragment.setArguments(bundle)

            return dialogFragment
        }
    }
}
