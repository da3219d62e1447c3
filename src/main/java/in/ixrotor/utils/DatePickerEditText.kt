/*
 * Turns an EditText into a date field: a click opens a DatePickerDialog set to today in the
 * device's zone, and the chosen date is written back as dd/MM/yyyy. The constructor registers this
 * object as the field's click listener, so creating it is all the wiring needed.
 */
package `in`.ixrotor.utils

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.EditText

import java.util.Calendar
import java.util.TimeZone

class DatePickerEditText(context: Context, editText: EditText) : View.OnClickListener, DatePickerDialog.OnDateSetListener {

    var context: Context? = null
    var editText: EditText? = null
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0

    init {
        this.context = context
        this.editText = editText
        editText.setOnClickListener(this)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        this.year = year
        this.month = month
        day = dayOfMonth
        updateDisplay()
    }

    override fun onClick(v: View?) {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val dialog = DatePickerDialog(this.context, this, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))

        dialog.show()
    }

    private fun updateDisplay() {
        // DatePicker months are zero-based
        month += 1
        // Day 7, month index 8 and year y give "07/09/y". onDateSet resets month before every
        // call, so the increment never accumulates.
        var replaceMonth = month.toString()
        if (month.toString().length == 1) {
            replaceMonth = "0" + month
        }
        var replaceday = day.toString()
        if (day.toString().length == 1) {
            replaceday = "0" + day
        }

        editText!!.setText("$replaceday/$replaceMonth/$year")
    }
}
