/*
 * Shows the user's cases in a list with a collapsible filter panel. The panel's search text, date
 * range and two checkboxes are kept in fields and sent as a JSON body each time the list is
 * fetched. A cached list in UserSession is shown first if one exists; otherwise, and after each
 * filter change or successful edit, loadListsFromAPI enqueues a request whose result comes back to
 * this fragment's onResponse, which caches the list and rebuilds the adapter. Long-pressing a row
 * stores it in selectedCase and opens a context menu. Dialogs and the add/update form report back
 * through deliverResult, which chooses by result code whether to delete, close, recolor, add a
 * calendar reminder or reload. Each network call shows a loading indicator that its callback
 * dismisses.
 */
package `in`.ixrotor.fragments

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import `in`.ixrotor.R
import `in`.ixrotor.UserSession
import `in`.ixrotor.adapters.CaseListAdapter
import `in`.ixrotor.models.Case
import `in`.ixrotor.models.Result
import `in`.ixrotor.service.Injection
import `in`.ixrotor.utils.CaseDiaryDialogFragment
import `in`.ixrotor.utils.DatePickerEditText
import `in`.ixrotor.utils.ResultListener
import `in`.ixrotor.utils.Utilities

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Acts as its own Retrofit callback for the list request, its own ResultListener for dialogs and
 * forms, and its own row click listener, so all these results return to methods of this class.
 */
class CasesListFragment : Fragment(), Callback<ArrayList<Case>>, ResultListener, AdapterView.OnItemClickListener {

    /**
     * Set in onContextItemSelected before any dialog opens. deliverResult reads it for delete,
     * close, color and reminder, so those results must not arrive before a row has been
     * long-pressed, or the lateinit access throws.
     */
    lateinit var selectedCase: Case

    /**
     * Filter state copied from the panel widgets. loadListsFromAPI reads these fields, not the
     * widgets, so a widget change takes effect only once its listener copies it here.
     */
    var searchTxt : String
    var dateFrom : String
    var dateTo : String
    var closedCases: Boolean
    var insertNextDate: Boolean


    /**
     * All filters start empty or off, which would send an empty JSON object; setupUI then fills in
     * the dates.
     */
    init {
        searchTxt = ""
        dateFrom = ""
        dateTo = ""
        closedCases = false
        insertNextDate = false
    }

    companion object {

        /**
         * The arguments bundle is empty; the fragment takes no parameters.
         */
        fun newInstance(): CasesListFragment {

            val args = Bundle()

            val fragment = CasesListFragment()
            fragment.arguments = args
            return fragment
        }

        const val RESULT_CODE : Int = 126
        /**
         * Result codes that deliverResult matches for the reminder and color-picker dialogs.
         */
        const val RESULT_CODE_REMINDER : Int = 128
        const val RESULT_CODE_COLOR_PICKER : Int = 129
        /**
         * Lives in the companion, so every instance shares it. Only the clear-filters button sets
         * it, to true, and nothing in this class sets it back, so after one clear, later setups
         * start with empty dates instead of today.
         */
        var filtersCleared : Boolean = false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView()")
        // Removes any views the container already holds, so the inflated layout is its only
        // content. attachToRoot is false because the fragment manager adds the returned view
        // itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_cases_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Timber.d("onActivityCreated()")
        super.onActivityCreated(savedInstanceState)
        // Registering the list lets long-presses reach onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(view!!.findViewById(R.id.list_home_case) as ListView)
        // setupUI runs before the cache check. When it writes today's date into the to-date field,
        // that field's watcher already starts a fetch, so a request can be enqueued even when the
        // cached list is shown.
        setupUI()
        // A list cached by an earlier fetch is shown without a network call.
        if(UserSession.mUserCasesList != null) {
            setupCaseListAdapter(UserSession.mUserCasesList!!)
        }else {
            //Load Cases List From API
            loadListsFromAPI()
        }
    }

    private fun setupUI() {
        Timber.d("setupUI()")
        view!!.findViewById<FloatingActionButton>(R.id.fab_add_cases_clients).setOnClickListener({
            this@CasesListFragment.loadAddCaseFragment()
        })
        (view!!.findViewById(R.id.text_btn_filters) as TextView).setVisibility(View.VISIBLE)

        //Filters
        (view!!.findViewById<TextView>(R.id.text_btn_filters)).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {

                // Toggles the panel and swaps the arrow drawable to match: up while open, down
                // while closed.
                if((view!!.findViewById<LinearLayout>(R.id.layout_filters)).getVisibility() == View.VISIBLE){
                    (view!!.findViewById<LinearLayout>(R.id.layout_filters)).setVisibility(View.GONE)
                    (view!!.findViewById<TextView>(R.id.text_btn_filters)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0)
                }else{
                    (view!!.findViewById<LinearLayout>(R.id.layout_filters)).setVisibility(View.VISIBLE)
                    (view!!.findViewById<TextView>(R.id.text_btn_filters)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_arrow, 0)
                }

            }

        })

        //Clear Filters
        view!!.findViewById<Button>(R.id.btn_clear_filters).setOnClickListener(object:View.OnClickListener{
            // Resets the fields and widgets together. Unchecking a box that was checked fires its
            // change listener, which also fetches. Emptying the to-date field fires the watcher,
            // which ignores empty text. The explicit fetch at the end is the only one that always
            // follows a clear.
            override fun onClick(v: View?) {
                searchTxt = ""
                dateFrom = ""
                dateTo = ""
                closedCases = false
                insertNextDate = false

                (view!!.findViewById(R.id.edit_search) as EditText).setText("")
                (view!!.findViewById(R.id.edit_to_date) as EditText).setText("")
                (view!!.findViewById(R.id.edit_from_date) as EditText).setText("")
                (view!!.findViewById(R.id.check_closed_cases) as CheckBox).setChecked(false)
                (view!!.findViewById(R.id.check_next_date) as CheckBox).setChecked(false)
                filtersCleared = true
                loadListsFromAPI()
            }

        })

        //Search
        (view!!.findViewById<ImageButton>(R.id.btn_search)).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Search text is read only when this button is pressed; typing alone does not
                // fetch.
                searchTxt = (view!!.findViewById<EditText>(R.id.edit_search)).text.toString()
                loadListsFromAPI()
            }
        })

        DatePickerEditText(requireContext(), (view!!.findViewById(R.id.edit_from_date) as EditText))
        DatePickerEditText(requireContext(), (view!!.findViewById(R.id.edit_to_date) as EditText))

        //Filter Checkboxes
        (view!!.findViewById(R.id.check_closed_cases) as CheckBox).setChecked(closedCases)
        (view!!.findViewById<CheckBox>(R.id.check_closed_cases)).setOnCheckedChangeListener(object:
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                closedCases = isChecked
                loadListsFromAPI()
            }
        })
        (view!!.findViewById(R.id.check_next_date) as CheckBox).setChecked(insertNextDate)
        (view!!.findViewById<CheckBox>(R.id.check_next_date)).setOnCheckedChangeListener(object:
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                insertNextDate = isChecked
                loadListsFromAPI()
            }
        })


        (view!!.findViewById<EditText>(R.id.edit_to_date)).addTextChangedListener(object:
            TextWatcher {
            // Only the to-date field is watched. It re-reads both fields, so picking a from-date
            // alone does not fetch until the to-date changes. Empty text is ignored, so clearing
            // the field does not fetch.
            override fun afterTextChanged(s: Editable?) {
                if(s?.length!! > 0) {
                    dateFrom = (view!!.findViewById<EditText>(R.id.edit_from_date)).text.toString()
                    dateTo = (view!!.findViewById<EditText>(R.id.edit_to_date)).text.toString()
                    loadListsFromAPI()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The default range is today to today, formatted by Utilities.convertLongToTime, unless
        // filters were ever cleared.
        if(filtersCleared){
            dateFrom = ""
            dateTo = ""
        }else{
            dateFrom = Utilities.convertLongToTime(System.currentTimeMillis())
            dateTo = Utilities.convertLongToTime(System.currentTimeMillis())
        }
        (view!!.findViewById<EditText>(R.id.edit_from_date)).setText(dateFrom)
        (view!!.findViewById<EditText>(R.id.edit_to_date)).setText(dateTo)

    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        Timber.d("onCreateContextMenu()")
        activity!!.menuInflater.inflate(R.menu.menu_case_list, menu)
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        Timber.d("onContextItemSelected()")
        val listView: ListView = view!!.findViewById(R.id.list_home_case) as ListView
        // The position comes from the long-pressed row. The case is stored so the dialog results
        // later handled in deliverResult act on it.
        val info = item?.menuInfo as AdapterView.AdapterContextMenuInfo
        selectedCase = listView.getItemAtPosition(info.position) as Case
        when (item.itemId) {
            // Close and highlight only open dialogs; the work happens when the dialog reports back
            // to deliverResult.
            R.id.menu_case_close -> {
                Timber.d("Close Item")
                val dialog = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.CLOSE, "Are you sure you want to close this case?")
                dialog.setCallback(this)
                dialog.show(activity!!.supportFragmentManager, "dialog_close")
            }
            R.id.menu_case_delete -> {
                Timber.d("Delete Item")
                //Check Network Connectivity
                if(!Utilities.isNetworkConnected(requireContext())){
                    Utilities.showNetworkError(activity!!, false)
                }else{
                    Utilities.showDeleteConfirmDialog(activity!!, this)
                }

            }
            R.id.menu_case_highlight -> {
                val dialog = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.COLOR_PICKER, "Select Color to Highlight Case")
                dialog.setCallback(this)
                dialog.show(activity!!.supportFragmentManager, "dialog_color_picker")
                Timber.d("Highlight Item")

            }
            R.id.menu_case_remindme -> {
                // The dialog message is the next date, formatted; empty when the case has none.
                val dialog = CaseDiaryDialogFragment.newInstance(CaseDiaryDialogFragment.DialogType.SET_REMINDER, Utilities.convertLongToTime(selectedCase.nextDate))
                dialog.setCallback(this)
                dialog.show(activity!!.supportFragmentManager, "dialog_reminder")
                Timber.d("Remind Item")
            }
            R.id.menu_case_share -> {
                Timber.d("Share Item")
                // The share title is forParty Vs oppositeParty, and the body lists the fields line
                // by line. The case must have a court, since court is asserted non-null.
                val title : String = "${selectedCase.forParty} Vs ${selectedCase.oppositeParty}"
                val text : String = "Case No. - ${selectedCase.caseNo}" +
                        "\nClient Name - ${selectedCase.client.firstName} ${selectedCase.client.lastName}" +
                        "\nMy Party - ${selectedCase.forParty}" +
                        "\nOpposite Party - ${selectedCase.oppositeParty}" +
                        "\nCourt name - ${selectedCase.court!!.name}" +
                        "\nCase Type - ${selectedCase.caseType}" +
                        "\nNext Date - ${Utilities.convertLongToTime(selectedCase.nextDate)}"
                Utilities.shareText(requireContext(), text, title)
            }
            R.id.menu_case_update -> {
                Timber.d("Update Item")
                loadUpdateCaseFragment(selectedCase)
            }
        }
        // Returns the superclass result whichever item was handled.
        return super.onContextItemSelected(item)
    }

    override fun onResume() {
        Timber.d("onResume()")
        super.onResume()
        (activity as AppCompatActivity).getSupportActionBar()?.setTitle(resources.getString(R.string.header_cases))
    }


    /**
     * Replace fragment to add a case
     */
    private fun loadAddCaseFragment(){
        Timber.d("loadAddCaseFragment()")
        val fragment = AddCaseFragment.newInstance()
        // Registers this fragment as the callback and pushes the form onto the back stack under
        // its tag, so Back returns to this list.
        fragment.setCallback(this)
        var fm : FragmentManager = activity!!.supportFragmentManager
        var ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(R.id.container, fragment, "add_case_fragment").addToBackStack("add_case_fragment")
        ft.commit()
    }

    /**
     * Replace fragment to view a case
     * @param caseObj Case obj viewed
     */
    private fun loadViewCaseFragment(caseObj: Case?){
        Timber.d("loadViewCaseFragment()")
        val fragment = AddCaseFragment.newInstance()
        fragment.setCallback(this)
        // Viewing reuses the add-case form filled with the case; a null case opens an empty form.
        if (caseObj != null) {
            fragment.setViewObject(caseObj)
        }
        var fm : FragmentManager = activity!!.supportFragmentManager
        var ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(R.id.container, fragment, "view_case_fragment").addToBackStack("view_case_fragment")
        ft.commit()
    }

    /**
     * Replace fragment to update a case
     * @param caseObj Case obj to update
     */
    private fun loadUpdateCaseFragment(caseObj: Case?){
        Timber.d("loadUpdateCaseFragment()")
        val fragment = AddCaseFragment.newInstance()
        fragment.setCallback(this)
        // Update is the same form, filled with the case and switched by update(true); with a null
        // case neither call is made.
        if (caseObj != null) {
            fragment.setViewObject(caseObj)
            fragment.update(true)
        }
        var fm : FragmentManager = activity!!.supportFragmentManager
        var ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(R.id.container, fragment, "update_case_fragment").addToBackStack("update_case_fragment")
        ft.commit()
    }


    /**
     * Method to fetch cases list
     */
    private fun loadListsFromAPI(){
        Timber.d("loadListsFromAPI()")
        //Check Network Connectivity
        if(!Utilities.isNetworkConnected(requireContext())){
            Utilities.showNetworkError(activity!!, false)
            return
        }
        // This loading indicator is dismissed in onResponse or onFailure.
        Utilities.showLoading(activity!!)
        // Only filters that are set are sent: flags as the string true, search text as typed, and
        // dates converted by convertTimeToLongUTC. For example, closedCases true, searchTxt abc
        // and empty dates give {'closedcases':'true','searchstring':'abc'}.
        val jsonParams = JSONObject()
        if(closedCases){
            jsonParams.put("closedcases", closedCases.toString())
        }
        if(insertNextDate){
            jsonParams.put("insertnextdate", insertNextDate.toString())
        }
        if(searchTxt.length > 0){
            jsonParams.put("searchstring", searchTxt)
        }
        if(dateFrom.length > 0){
            jsonParams.put("fromdate", Utilities.convertTimeToLongUTC(dateFrom))
        }
        if(dateTo.length > 0){
            jsonParams.put("todate", Utilities.convertTimeToLongUTC(dateTo))
        }

        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString())
        val apiService = Injection.provideApiService()
        val call: Call<ArrayList<Case>> = apiService.getCaseList(requestBody)
        // Enqueued asynchronously with this fragment as the callback, so the result lands in
        // onResponse or onFailure below.
        call.enqueue(this)
    }

    /**
     * Method to update cases Color
     * @param colorStr color string
     */
    private fun updateCaseColorAPI(colorStr: String){
        Timber.d("updateCaseColorAPI()")
        //Check Network Connectivity
        if(!Utilities.isNetworkConnected(requireContext())){
            Utilities.showNetworkError(activity!!, false)
            return
        }
        Utilities.showLoading(activity!!)
        val jsonParams = JSONObject()
        // Sends the case's identifying and party fields plus the new color to the update endpoint.
        // A null court or case type becomes the string null, because toString is called on the
        // null-safe chain.
        jsonParams.put("caseId", selectedCase.caseId.toString())
        jsonParams.put("briefNo", selectedCase.briefNo)
        jsonParams.put("caseNo", selectedCase.caseNo)
        jsonParams.put("clientId", selectedCase.client.clientId.toString())
        jsonParams.put("courtId", selectedCase.court?.courtId.toString())
        jsonParams.put("caseTypeId", selectedCase.caseType?.caseTypeId.toString())
        jsonParams.put("forParty", selectedCase.forParty)
        jsonParams.put("oppositeParty", selectedCase.oppositeParty)
        jsonParams.put("mobileNo", selectedCase.mobileNumber)
        jsonParams.put("isOpen", selectedCase.isOpen)
        jsonParams.put("color", colorStr)

        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString())
        val apiService = Injection.provideApiService()
        val call: Call<Case> = apiService.updateCase(requestBody)
        call.enqueue(object : Callback<Case> {
            override fun onFailure(call: Call<Case>?, t: Throwable?) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // touching a missing activity or context.
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Saving Case Highlight!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Case>?, response: Response<Case>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                // Only status 200 counts as success, and it refetches the list so the new color
                // shows.
                if(response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Case Highlight saved successfully!", Toast.LENGTH_LONG).show()
                    loadListsFromAPI()
                }else {
                    Toast.makeText(requireContext(), "Error Saving Case Highlight - Error code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Method to delete a case via API
     * @param c case to be deleted
     */

    private fun deleteCaseAPI(c: Case){
        Timber.d("deleteCaseAPI()")
        Utilities.showLoading(activity!!)
        val jsonParams = JSONObject()
        // Only the case id is sent for deletion.
        jsonParams.put("caseId", c.caseId)

        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString())
        val apiService = Injection.provideApiService()
        val call: Call<Result> = apiService.deleteCase(requestBody)
        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Deleting Case!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                if(response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Case deleted successfully!", Toast.LENGTH_LONG).show()
                    loadListsFromAPI()
                }else {
                    Toast.makeText(requireContext(), "Error Deleting Case - Error code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

        })

    }

    /**
     * Method to close a case via API
     * @param c case to be closed
     */

    private fun closeCaseAPI(c: Case){
        Timber.d("closeCaseAPI()")
        Utilities.showLoading(activity!!)
        val jsonParams = JSONObject()
        jsonParams.put("caseId", c.caseId.toString())
        jsonParams.put("briefNo", c.briefNo)
        jsonParams.put("caseNo", c.caseNo)
        jsonParams.put("clientId", c.client.clientId.toString())
        jsonParams.put("courtId", c.court?.courtId.toString())
        jsonParams.put("caseTypeId", c.caseType?.caseTypeId.toString())
        jsonParams.put("forParty", c.forParty)
        jsonParams.put("oppositeParty", c.oppositeParty)
        jsonParams.put("date", c.date)
        jsonParams.put("prevDate", c.prevDate)
        // A nextDate of 0 is treated as unset and left out of the body.
        if(c.nextDate != 0L) {
            jsonParams.put("nextDate", c.nextDate)
        }
        jsonParams.put("mobileNo", c.mobileNumber)
        jsonParams.put("comments1", c.comments1)
        jsonParams.put("comments2", c.comments2)
        // The case is sent with isOpen false; the other fields are sent as the case holds them.
        jsonParams.put("isOpen", false)

        val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonParams.toString())
        val apiService = Injection.provideApiService()
        val call: Call<Case> = apiService.updateCase(requestBody)
        call.enqueue(object : Callback<Case> {
            override fun onFailure(call: Call<Case>?, t: Throwable?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                Toast.makeText(requireContext(), "Error Closing Case!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Case>?, response: Response<Case>?) {
                if (!isAdded) return
                Utilities.dismissLoading(activity!!)
                if(response!!.code() == 200) {
                    Toast.makeText(requireContext(), "Case Closed successfully!", Toast.LENGTH_LONG).show()
                    loadListsFromAPI()
                }else {
                    Toast.makeText(requireContext(), "Error Closing Case - Error code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

        })

    }

    /**
     * Implement ListView Item Click
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Timber.d("onItemClick()")
        // Reads the item through this.view, the fragment's root, because the parameter named view
        // is the clicked row.
        val listView: ListView = (this.view!!.findViewById(R.id.list_home_case) as ListView)
        val caseObj = listView.getItemAtPosition(position) as Case

        // Take to view case Details
        loadViewCaseFragment(caseObj)
    }

    /**
     * Set Callback for Failure case List
     */
    override fun onFailure(call: Call<ArrayList<Case>>, t: Throwable) {
        if (!isAdded) return
        Timber.d("onFailure()")
        Utilities.dismissLoading(activity!!)
        Toast.makeText(requireContext(), "Error in Case List!", Toast.LENGTH_LONG).show()
    }

    /**
     * Method to set Cases in List View
     */
    private fun setupCaseListAdapter(clistdata: ArrayList<Case>){
        // Returns when the fragment has no view, such as when a response arrives after the view is
        // destroyed. onResponse has already cached the list in UserSession by then.
        if (view == null) return
        Timber.d("setupCaseListAdapter()")
        val listView: ListView = (view!!.findViewById(R.id.list_home_case) as ListView)
        // A new adapter is built on each fetch and replaces the old one.
        listView.adapter = CaseListAdapter(clistdata, requireContext())
        (view!!.findViewById(R.id.list_home_case) as ListView).setOnItemClickListener(this)
        (view!!.findViewById(R.id.list_home_case) as ListView).setOnScrollListener(object : AbsListView.OnScrollListener {
            // The last first-visible index, compared on each scroll to tell direction. Going from
            // 3 to 5 hides the filter button, going from 5 to 3 shows it, and an unchanged index
            // does nothing.
            private var mLastFirstVisibleItem : Int = 0
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if(mLastFirstVisibleItem < firstVisibleItem) {
                    //Scrolled Up
                    listScrolledUp()
                }
                if(mLastFirstVisibleItem > firstVisibleItem) {
                    //Scrolled Down
                    listScrolledDown()
                }
                mLastFirstVisibleItem = firstVisibleItem
            }

        })

    }

    /**
     * Hide Filter Button
     */
    private fun listScrolledUp() {
        (view!!.findViewById(R.id.text_btn_filters) as TextView).setVisibility(View.GONE)
    }

    /**
     * Show Filter Button
     */
    private fun listScrolledDown() {
        (view!!.findViewById(R.id.text_btn_filters) as TextView).setVisibility(View.VISIBLE)
    }

    /**
     * Set Callback for case list API response
     */
    override fun onResponse(call: Call<ArrayList<Case>>, response: Response<ArrayList<Case>>) {
        Timber.d("onResponse()")
        // Dismissal is skipped when detached, but the list is still cached below.
        activity?.let { Utilities.dismissLoading(it) }
        if(response.code() == 200) {
            val clistdata = response.body()
            Timber.d("List ${clistdata}")
            // A 200 response with no body leaves the cache and the shown list unchanged.
            if(clistdata != null){
                UserSession.mUserCasesList = clistdata
                setupCaseListAdapter(clistdata)
            }
        }else if (isAdded) {
            Toast.makeText(requireContext(), "Error in Case List - Error code ${response.code()}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deliver results from dialogs
     */
    override fun deliverResult(textValue: String, resultCode: Int) {
        Timber.d("deliverResult()")
        // Chooses by result code. Delete and close use the dialog fragment's codes, color and
        // reminder use this class's codes, and AddCaseFragment.RESULT_CODE reloads; other codes
        // are ignored.
        when(resultCode){
            CaseDiaryDialogFragment.RESULT_CODE_DELETE -> {
                deleteCaseAPI(selectedCase)
            }
            CaseDiaryDialogFragment.RESULT_CODE_CLOSE -> {
                closeCaseAPI(selectedCase)
            }
            RESULT_CODE_COLOR_PICKER -> {
                // textValue carries the chosen color string, which is sent as is.
                updateCaseColorAPI(textValue)
            }
            RESULT_CODE_REMINDER -> {
                Timber.d("Deliver Result - $textValue")
                // textValue must be a millisecond timestamp; non-numeric text throws
                // NumberFormatException. The event title matches the share title, the location is
                // the court name (the court must be non-null), and the description uses the case
                // number.
                val millis : Long = textValue.toLong()
                val title : String = "${selectedCase.forParty} Vs ${selectedCase.oppositeParty}"
                val location = selectedCase.court!!.name
                val description : String = "Case ID - ${selectedCase.caseNo}"

                Utilities.onAddEventToCalendar(requireContext(), millis, title, location, description)
            }
            //Refresh this list.
            AddCaseFragment.RESULT_CODE -> {
                // A result from the add or update form refreshes the list.
                loadListsFromAPI()
            }

        }
    }


}
