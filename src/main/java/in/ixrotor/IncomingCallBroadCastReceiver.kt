/*
 * Handles phone-state broadcasts by reading the current call state from TelephonyManager rather
 * than from the intent. On ringing, it records the incoming number and, if the app may draw
 * overlays, starts IncomingCallViewService with that number and all of the broadcast's extras.
 * Offhook and idle only log. The companion flag ties them to a call that rang first, so an
 * outgoing call's offhook is not logged as an accepted incoming call. Any exception is printed and
 * swallowed, so one bad broadcast ends only that delivery.
 */
package `in`.ixrotor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import timber.log.Timber

public class IncomingCallBroadCastReceiver : BroadcastReceiver() {

    // Each broadcast gets a new receiver, so the call's state lives in the companion.
    companion object {
        var incomingFlag: Boolean = false
        var incomingNumber: String = ""
    }
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("IncomingBroadcastReceiver: onReceive: ", "flag1")
        try {

            Timber.d("Receiver start")

            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // States other than the three below fall through without any action.
            when (telephony.callState) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    incomingFlag = true
                    incomingNumber = intent.getStringExtra("incoming_number")
                    Timber.i("RINGING :" + incomingNumber)
                    Timber.d("Ringing", "Phone is ringing");
                    // Without the overlay permission the number is still recorded and logged, but
                    // no panel is started.
                    if (Settings.canDrawOverlays(context)) {


                        val i = Intent(context, IncomingCallViewService::class.java);
                        i.putExtra("CALLER_NAME", "Caller Name");
                        i.putExtra("CALLER_NUMBER", incomingNumber);
                        // Copies every extra of the phone-state broadcast, including its number,
                        // into the service intent, next to the two keys set above.
                        i.putExtras(intent);
                        // From API 26 the started service must promote itself with startForeground
                        // soon after this call; IncomingCallViewService does that in its onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            context.startForegroundService(i);
                        } else {

                            context.startService(i);
                        }
                    }

                }

                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    if (incomingFlag) {
                        Timber.i("incoming ACCEPT :" + incomingNumber)
                    }
                }

                TelephonyManager.CALL_STATE_IDLE -> {
                    // Resetting here means a later call has to ring again before offhook is logged
                    // as an accept.
                    if (incomingFlag) {
                        Timber.i("incoming IDLE")
                        incomingFlag = false
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}
