/*
 * Shows a draggable caller-ID panel over other apps and fills it from the backend. onCreate
 * inflates the view, adds it to the window manager, wires dragging and the close button, and puts
 * the service in the foreground with a minimal notification. Each onStartCommand writes the
 * caller's number and name into the panel and calls loginAPI. On success, its callback calls
 * getCasesForClientPhoneAPI with the stored number, and a non-empty result goes to loadUI. The
 * status text and its green or red background report each step. Closing the panel stops the
 * service, and onDestroy removes the view.
 */
package `in`.ixrotor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView

import `in`.ixrotor.adapters.CallerIDCaseListAdapter
import `in`.ixrotor.models.Case
import `in`.ixrotor.models.User
import `in`.ixrotor.service.APIService
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.SharedPreferenceManager

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class IncomingCallViewService : Service(), View.OnClickListener {
    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    //this is the view that will be inflated and added to the WindowManager
    private var mFloatingView: View? = null


    //The window manager allows us to add our view on top of
    // every other app. The Window manager plays with the screen.
    private var mWindowManager: WindowManager? = null
    /**
     * Assigned in onCreate, before any start runs loginAPI, which reads the stored login email and
     * code from it.
     */
    lateinit var preferenceManager: SharedPreferenceManager
    /**
     * Carried from onStartCommand to the login callback, which passes it on to the case lookup.
     */
    private var incomingPhoneNumber: String = ""
    /**
     * Shown until loadUI replaces it with the first case's client name.
     */
    private var callerName: String = ""
    override fun onCreate() {
        super.onCreate()
        // Inflated without a parent, because the window manager becomes its parent in addView
        // below.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_caller_id, null)
        preferenceManager =
            SharedPreferenceManager.getInstance(applicationContext)

        //Add the view to the window.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )


        //Add the view to the window
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // TYPE_APPLICATION_OVERLAY exists only from API 26 (TYPE_PHONE before it) and needs the
        // overlay permission the receiver checks; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        mWindowManager!!.addView(mFloatingView, params)

        //Set the close button
        val closeButtonCollapsed = mFloatingView!!.findViewById(R.id.btn_close_drawer) as View
        // The service itself handles the click, and onClick dispatches on the view id.
        closeButtonCollapsed.setOnClickListener(this)


        val mainParentView = mFloatingView!!.findViewById(R.id.relativeLayoutParent) as View

        //Drag and move mainParentView
        mainParentView.setOnTouchListener(object : View.OnTouchListener {
            // These four fields record the window position and the raw touch point at ACTION_DOWN,
            // so each move is measured from where the drag began.
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        //remember the initial position.
                        initialX = params.x
                        initialY = params.y

                        //get the touch location
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY

                        // Consuming the down event keeps the move and up events of the gesture
                        // coming to this listener.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (event.rawX - initialTouchX).toInt()
                        params.y = initialY + (event.rawY - initialTouchY).toInt()


                        //Update the layout with new X & Y coordinate
                        mWindowManager!!.updateViewLayout(mFloatingView, params)
                        return true
                    }
                }
                // Any other action, such as a cancel, is left unhandled.
                return false
            }
        })
        var notificationChannelId = "";
        // Notification channels exist only from API 26, so older versions build the notification
        // with an empty channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId =
                    createNotificationChannel("CaseDiaryService", "CaseDiary Service");
        } else {
            notificationChannelId = "";
        }
        val notification =
                NotificationCompat.Builder(this, notificationChannelId)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(
                                NotificationCompat.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build()

        // Puts the service in the foreground under notification id 101, which the
        // startForegroundService call in the receiver requires on API 26 and later.
        startForeground(101, notification);


    }

    /**
     * Posts the stored credentials as JSON: the loginEmail preference as loginEmail and the
     * loginCode preference as loginPassword. The request is enqueued, and Retrofit's callbacks
     * arrive on the main thread on Android, so they can update the panel's views directly.
     */
    private fun loginAPI() {
        val tv_status = mFloatingView!!.findViewById(R.id.text_status) as TextView
        tv_status.setText("Logging In...");
        var paramObject: JSONObject = JSONObject()
        paramObject.put("loginEmail", preferenceManager.getString("loginEmail"))
        paramObject.put("loginPassword", preferenceManager.getString("loginCode"))
        val body: RequestBody =
            RequestBody
                .create(
                    okhttp3.MediaType.parse("application/json"),
                    paramObject.toString()
                )

        // Each request gets its API service from Injection rather than from a field.
        val api: APIService = Injection.provideApiService()
        val call = api.userLogin(body)
        call.enqueue(object : Callback<User> {
            // An HTTP error status, such as a refused login, counts as a failed login.
            override fun onResponse(call: Call<User>?, response: Response<User>?) {
                // A null or non-2xx response takes the failure path with a null throwable, and the
                // returned User body is never read.
                if (response?.isSuccessful != true) return onFailure(call, null)
                val tv_status = mFloatingView!!.findViewById(R.id.text_status) as TextView
                tv_status.setText("Logged In...");
                (mFloatingView!!.findViewById(R.id.text_status) as TextView).setBackgroundColor(resources.getColor(android.R.color.holo_green_light))
                // The number onStartCommand stored for this start.
                getCasesForClientPhoneAPI(incomingPhoneNumber);
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                val tv_status = mFloatingView!!.findViewById(R.id.text_status) as TextView
                tv_status.setText("Login Error.");
                (mFloatingView!!.findViewById(R.id.text_status) as TextView).setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
            }
        })
    }

    /**
     * The view comes from onCreate, which runs once per service instance; every start (a restart
     * with no intent too) replaces the number, name and status text, clears the list and
     * logs in to look the caller up.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var extras = intent?.getExtras();
        // With no extras, the fields keep the previous start's number and name, and those are what
        // is shown and looked up again.
        if (extras != null) {
            incomingPhoneNumber = extras.getString("CALLER_NUMBER")
            callerName = extras.getString("CALLER_NAME")
        }

        var text_phone = mFloatingView!!.findViewById(R.id.text_phone) as TextView
        text_phone.setText(incomingPhoneNumber);
        var text_name = mFloatingView!!.findViewById(R.id.text_name) as TextView
        text_name.setText(callerName);
        var text_status = mFloatingView!!.findViewById(R.id.text_status) as TextView
        text_status.setText("Starting service..");
        (mFloatingView!!.findViewById(R.id.floating_case_list) as ListView).adapter = null
        loginAPI();
        // The default Service result lets the system restart the service with a null intent after
        // it is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Posts the number as mobileNo1 in a JSON body and colours the status by the outcome. The
     * status text itself stays "Logged In..." unless the request fails outright.
     */
    private fun getCasesForClientPhoneAPI(phoneNo: String) {
        var paramObject: JSONObject = JSONObject()
        paramObject.put("mobileNo1", phoneNo)
        val body: RequestBody =
            RequestBody
                .create(
                    okhttp3.MediaType.parse("application/json"),
                    paramObject.toString()
                )

        val api: APIService =
            Injection.provideApiService()
        val call = api.getCasesByMobileNumber(body)
        call.enqueue(object : Callback<ArrayList<Case>> {
            override fun onResponse(
                call: Call<ArrayList<Case>>?,
                response: Response<ArrayList<Case>>?
            ) {

                // A non-2xx status yields a null body, which falls into the red branch below just
                // like an empty list.
                val clistdata = response!!.body()
                Timber.d("List " + clistdata)
                // loadUI reads the first case, so an empty list counts as no data
                if (clistdata != null && clistdata.isNotEmpty()) {

                    (mFloatingView!!.findViewById(R.id.text_status) as TextView).setBackgroundColor(resources.getColor(android.R.color.holo_green_light))

                    loadUI(clistdata);

                }
                else
                {
                    (mFloatingView!!.findViewById(R.id.text_status) as TextView).setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
                }
            }

            // Reached on network or parsing failures, not on HTTP error codes.
            override fun onFailure(call: Call<ArrayList<Case>>?, t: Throwable?) {

                val tv_status = mFloatingView!!.findViewById(R.id.text_status) as TextView
                tv_status.setText("Data Error.");
                (mFloatingView!!.findViewById(R.id.text_status) as TextView).setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
            }
        })
    }

    /**
     * Requires a non-empty list, because it reads element 0. All cases go into the list adapter,
     * but only the first case's client first and last name, joined by a space, replace the caller
     * name.
     */
    private fun loadUI(clistdata: ArrayList<Case>) {
        val caselistView = mFloatingView!!.findViewById(R.id.floating_case_list) as ListView
        val caselistAdapter: CallerIDCaseListAdapter = CallerIDCaseListAdapter(
            clistdata,
            this
        )
        caselistView.adapter = caselistAdapter;
        var text_name = mFloatingView!!.findViewById(R.id.text_name) as TextView
        text_name.setText( clistdata.get(0).client.firstName + " "+clistdata.get(0).client.lastName)
        (mFloatingView!!.findViewById(R.id.text_status) as TextView)
                .setBackgroundColor(resources.getColor(android.R.color.holo_green_light))
    }


    /**
     * Creates, or reuses, a silent channel whose notifications are hidden in detail on the lock
     * screen, and returns the id it was given so the caller can pass it to the notification
     * builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String
    {
        val chan = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.lightColor = Color.BLUE;
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE;
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan);
        return channelId;
    }


    /**
     * Removes the overlay added in onCreate, so the panel does not outlive the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mFloatingView != null) mWindowManager!!.removeView(mFloatingView)
    }

    override fun onClick(v: View?) {
        // Only the close button registers this listener, so the view is never null here.
        when (v!!.id) {

            R.id.btn_close_drawer -> {
                // Stopping the service leads to onDestroy, which removes the panel, and the
                // foreground notification goes away with the service.
                this@IncomingCallViewService.stopSelf()
            }
        }
    }
}
