/*
 * Static helpers for the app's screens: turning epoch milliseconds into dd/MM/yyyy text and back,
 * sharing text and adding calendar events through system intents, checking connectivity, and
 * showing dialogs built by CaseDiaryDialogFragment. The loading dialog is found again by its
 * "dialog_loading" tag, so showLoading and dismissLoading work as a pair on the same activity.
 */
package `in`.ixrotor.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.CalendarContract
import android.support.v4.app.FragmentActivity
import android.text.format.DateUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Utilities {

    companion object {

        fun convertLongToTime(time: Long): String {

            // Zero means no date and gives an empty string. Any other value is formatted in the
            // device's time zone.
            if (time == 0L) {
                return ""
            }

            val date = Date(time)
            val format = SimpleDateFormat("dd/MM/yyyy")
            return format.format(date)
        }

        fun convertTimeToLong(date: String): Long {

            // Leading and trailing whitespace is trimmed. The result is that day and time in the
            // device's zone. Unparseable text throws ParseException. Parsing is lenient, so an
            // out-of-range day rolls into the next month.
            val sdf = SimpleDateFormat("d/M/yyyy H:m")
            val mDate = sdf.parse(date.trim { it <= ' ' })
            return mDate.time
        }

        @Throws(ParseException::class)
        fun convertTimeToLongUTC(date: String): Long {

            // Text is parsed as midnight UTC of that day, so any result is a whole multiple of
            // 86,400,000 ms. Lenient parsing rolls an out-of-range day into the next month.
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val mDate = sdf.parse(date.trim { it <= ' ' })
            return mDate.time
        }

        fun shareText(context: Context, shareBody: String, subject: String) {

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            // Wrapping the intent in a chooser makes the system ask for the target app each time,
            // under the title "Share Case".
            context.startActivity(Intent.createChooser(sharingIntent, "Share Case"))
        }

        fun isNetworkConnected(context: Context): Boolean {

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var connected = false
            if (cm != null) {
                val netInfo = cm.activeNetworkInfo
                // Only a fully connected active network counts. A network that is still
                // connecting, or no network at all, gives false.
                if (netInfo != null && netInfo.state == NetworkInfo.State.CONNECTED) {
                    connected = true
                }
            }
            return connected
        }

        fun onAddEventToCalendar(context: Context, meetingTime: Long, meetingTitle: String,
                                 meetingLocation: String, meetingDetails: String) {

            val intent = Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")

            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, meetingTime)
            // The event runs for one hour: a begin time of t gives an end of t + 3,600,000 ms.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, meetingTime + DateUtils.HOUR_IN_MILLIS)
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)

            intent.putExtra(CalendarContract.Events.TITLE, meetingTitle)
            intent.putExtra(CalendarContract.Events.DESCRIPTION, meetingDetails)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, meetingLocation)

            context.startActivity(intent)
        }

        fun showLoading(activity: FragmentActivity) {

            val newFragment = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.LOADING, "")
            newFragment.show(activity.supportFragmentManager, "dialog_loading")
        }

        fun dismissLoading(activity: FragmentActivity) {

            // Applies any show() that was committed but not yet run, so a dismiss right after
            // showLoading still finds the dialog by its tag. When no dialog is present, nothing
            // happens.
            activity.supportFragmentManager.executePendingTransactions()
            val dialog = activity.supportFragmentManager.findFragmentByTag("dialog_loading")
            if (dialog != null)
                (dialog as CaseDiaryDialogFragment).dismiss()
        }

        fun showNetworkError(activity: FragmentActivity, finishactivity: Boolean) {

            // finishactivity is passed unchanged to the dialog's factory.
            val newFragment = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.NETWORK_ERROR,
                    "Please check network connection and Try Again.", finishactivity)
            newFragment.show(activity.supportFragmentManager, "dialog_network")
        }

        fun showDeleteConfirmDialog(fragmentActivity: FragmentActivity, resultListener: ResultListener) {

            val newFragment = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.DELETE,
                    "Are you sure you want to delete?")
            // The listener is set before show, so the dialog already has it whenever the user
            // answers.
            newFragment.setCallback(resultListener)
            newFragment.show(fragmentActivity.supportFragmentManager, "dialog_delete")
        }
    }
}
