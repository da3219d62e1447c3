/*
 * Robolectric tests of the case list and the case screens opened from it; each test starts logged
 * in, with today's open case listed. Helpers find views by id in MainActivity, read case numbers
 * from the list adapter, pick dates through the DatePickerDialog and choose items from a row's
 * context menu. After each action the test waits on a condition, because server replies come back
 * through callbacks. Backend.server.store is read directly to check what a save, close, delete or
 * highlight stored.
 */
package `in`.ixrotor

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.CalendarContract
import android.support.v4.app.DialogFragment
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.google.gson.JsonNull
import `in`.ixrotor.activities.MainActivity
import `in`.ixrotor.fragments.CasesListFragment
import `in`.ixrotor.models.Case
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.rest.DAY
import java.text.SimpleDateFormat

/** Case screens against the stand-in (the tests run in UTC, as the stand-in keeps its dates). */
@RunWith(RobolectricTestRunner::class)
class CaseScreensTest {
    /**
     * Set in setUp from launchLoggedIn.
     */
    private lateinit var main: MainActivity
    /**
     * A getter, so it finds the list in whichever screen currently fills the container.
     */
    private val list get() = v<ListView>(R.id.list_home_case)
    /**
     * Integer division followed by multiplication rounds the current time down to a whole multiple
     * of DAY.
     */
    private val today = System.currentTimeMillis() / DAY * DAY
    /**
     * Formats in the default time zone as dd/MM/yyyy, the text the date fields show.
     */
    private fun dmy(ms: Long) = SimpleDateFormat("dd/MM/yyyy").format(ms)
    private fun <T : View> v(id: Int): T = main.findViewById<T>(id)!!
    /**
     * Case numbers of every row in adapter order; if no adapter is set, the list is empty.
     */
    private fun shown() = (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getItem(it) as Case).caseNo }
    /**
     * Both sides are sorted, so row order does not matter; waitList() with no arguments waits for
     * an empty list.
     */
    private fun waitList(vararg nos: String) = waitUntil("list ${nos.toList()}") { shown().sorted() == nos.sorted() }
    /**
     * Collects the text of every leaf view depth-first, casting each leaf to TextView.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf((v as TextView).text.toString())
    /**
     * Builds a new view for the case's row at its index in shown().
     */
    private fun row(no: String) = list.adapter.getView(shown().indexOf(no), null, list)
    private fun frag(tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!
    private fun click(id: Int) = v<View>(id).performClick().also { waitUntil("click") { true } }
    private fun toast(t: String) = waitUntil("toast $t") { ShadowToast.getTextOfLatestToast() == t }
    /**
     * The stored JSON case with that caseId, or null once it has been deleted.
     */
    private fun stored(id: Int) = Backend.server.store.cases.find { it["caseId"].asInt == id }

    /**
     * Every open case that the list shows with no filters; open holds only the case dated today,
     * which the list shows first.
     */
    private val all = arrayOf("CS/12/2024", "CR/7/2023", "CA/9/2024", "MA/1/2025")
    private val open = arrayOf("CS/12/2024")

    @Before
    fun setUp() {
        Backend.fresh()
        main = launchLoggedIn()
        // Every test begins only once today's open case is listed.
        waitList(*open)
    }

    /** Picks a date in a DatePickerEditText as the user does: tap, dialog, set. */
    private fun pick(field: EditText, ms: Long) {
        // Tapping the field opens a DatePickerDialog.
        field.performClick()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        val c = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH is zero-based, as
        // updateDate expects.
        d.updateDate(c[1], c[2], c[5])
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("date") { field.text.toString() == dmy(ms) }
    }

    /** Long-presses the case's row and chooses [item] in the context menu. */
    private fun menu(no: String, item: Int) {
        // Measuring and laying out the list at 480 by 4000 pixels creates its rows as child views
        // starting at position 0, so a child's index equals its adapter index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // showContextMenu returns true only if a menu was shown, and the menu appears as an
        // AlertDialog whose items are MenuItems.
        assertTrue(list.getChildAt(shown().indexOf(no)).showContextMenu())
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val items = d.listView.adapter
        // Clicks the entry whose item id matches, wherever it sits in the menu.
        shadowOf(d).clickOnItem((0 until items.count).first { (items.getItem(it) as MenuItem).itemId == item })
        waitUntil("menu") { true }
    }

    private fun dialogButton(tag: String, id: Int) {
        (frag(tag) as DialogFragment).dialog!!.findViewById<View>(id)!!.performClick()
        waitUntil("dialog") { true }
    }

    @Test
    fun listOpensOnTodaysCasesWithTheirDetails() {
        // Both date filters start at today.
        assertEquals(dmy(today), v<EditText>(R.id.edit_from_date).text.toString())
        assertEquals(dmy(today), v<EditText>(R.id.edit_to_date).text.toString())
        val r = row("CS/12/2024")
        assertTrue(texts(r).toString(), texts(r).containsAll(
            listOf("CS/12/2024", "B-101", "Ravi Kumar", "Petitioner", "State", "Civil", "District Court", "Shivaji Nagar")))
        // Before any highlight, the row is drawn white.
        assertEquals(Color.WHITE, (r.background as ColorDrawable).color)
    }

    @Test
    fun shareSendsTheCaseDetails() {
        menu("CS/12/2024", R.id.menu_case_share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val t = (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text contains each detail, including the next-date line.
        for (s in listOf("CS/12/2024", "Ravi Kumar", "Petitioner", "State", "District Court", "Civil", "Next Date - ${dmy(today)}"))
            assertTrue(t, t.contains(s))
    }

    @Test
    fun filtersShowTheServersCasesAndClearEmptiesThem() {
        // Widening the range to run from 5 days before today to 20 days after adds the cases dated
        // within it.
        pick(v(R.id.edit_from_date), today - 5 * DAY)
        pick(v(R.id.edit_to_date), today + 20 * DAY)
        waitList("CS/12/2024", "CR/7/2023", "CA/9/2024")
        // The search for "bank" leaves one case.
        v<EditText>(R.id.edit_search).setText("bank")
        click(R.id.btn_search)
        waitList("CA/9/2024")
        click(R.id.btn_clear_filters)
        // Clearing the filters shows every open case, with no date limit.
        waitList(*all)
        click(R.id.check_next_date)
        waitList("CR/7/2023", "MA/1/2025")
        click(R.id.check_closed_cases)
        // Closed cases shows only OS/3/2022, which no other view lists.
        waitList("OS/3/2022")
        click(R.id.btn_clear_filters)
        waitList(*all)
        // Clearing also empties the text fields and unchecks both boxes.
        for (id in listOf(R.id.edit_search, R.id.edit_from_date, R.id.edit_to_date)) assertEquals("", v<EditText>(id).text.toString())
        assertFalse(v<CheckBox>(R.id.check_closed_cases).isChecked || v<CheckBox>(R.id.check_next_date).isChecked)
    }

    @Test
    fun fabAddsACaseThatTheListShows() {
        click(R.id.fab_add_cases_clients)
        frag("add_case_fragment")
        val client = v<Spinner>(R.id.spinner_case_client_name)
        // Spinner sizes follow the lists loaded at login: two clients, one court, one case type
        // and four party roles.
        assertEquals(listOf(2, 1, 1, 4), listOf(client, v<Spinner>(R.id.spinner_case_court_name),
            v<Spinner>(R.id.spinner_case_type), v<Spinner>(R.id.spinner_case_for)).map { it.adapter.count })
        client.setSelection(1)
        // Choosing the second client fills the mobile field from that client's record.
        waitUntil("client's mobile") { v<EditText>(R.id.edit_case_mobile).text.toString() == "9822222222" }
        v<Spinner>(R.id.spinner_case_for).setSelection(2)
        v<EditText>(R.id.edit_case_number).setText("WP/5/2025")
        v<EditText>(R.id.edit_case_opposite).setText("Union")
        pick(v(R.id.edit_case_prev_date), 1738540800000) // 03/02/2025
        pick(v(R.id.edit_case_next_date), today)
        click(R.id.button_case_save)
        toast("Case Saved Successfully!")
        waitList("CS/12/2024", "WP/5/2025")
        assertTrue(texts(row("WP/5/2025")).containsAll(listOf("Meera Shah", "Appellant", "Union")))
        val c = Backend.server.store.cases.last()
        // The new case is the last one stored, with clientId 2, the picked previous date in
        // milliseconds and the client's mobile number.
        assertEquals(listOf(2, 1738540800000, "9822222222"), listOf(c["clientId"].asInt, c["prevDate"].asLong, c["mobileNumber"].asString))
    }

    @Test
    fun savingAgainstAGoneClientShowsTheErrorAndStays() {
        click(R.id.fab_add_cases_clients)
        // Removing the first client after the form opens makes the save fail with a 404, and the
        // form stays in the container.
        Backend.server.store.clients.removeAt(0)
        click(R.id.button_case_save)
        toast("Case Save Failed - Error code 404")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) !is CasesListFragment)
    }

    @Test
    fun tappingARowShowsTheCaseReadOnly() {
        stored(2)!!.apply { add("courtId", JsonNull.INSTANCE); add("caseTypeId", JsonNull.INSTANCE) } // CR/7/2023
        click(R.id.btn_clear_filters)
        waitList(*all)
        // A plain tap opens the case read-only.
        shadowOf(list).performItemClick(shown().indexOf("CA/9/2024"))
        waitUntil("view") { main.supportFragmentManager.findFragmentByTag("view_case_fragment")?.view != null }
        val no = v<EditText>(R.id.edit_case_number)
        assertEquals(listOf("CA/9/2024", dmy(today + 10 * DAY), dmy(today - 5 * DAY), "Arguments", "Loan recovery"),
            listOf(no, v<EditText>(R.id.edit_case_next_date), v<EditText>(R.id.edit_case_prev_date),
                v<EditText>(R.id.edit_case_stage), v<EditText>(R.id.edit_case_subject)).map { it.text.toString() })
        // In view mode, fields are disabled and Save is hidden.
        assertFalse(no.isEnabled)
        assertEquals(listOf("Meera Shah", "District Court", "Civil", "Appellant"), listOf(R.id.spinner_case_client_name,
            R.id.spinner_case_court_name, R.id.spinner_case_type, R.id.spinner_case_for).map { v<Spinner>(it).selectedItem.toString() })
        assertTrue(v<Button>(R.id.button_case_save).visibility != View.VISIBLE)
        main.onBackPressed() // a case with no court or type hides those spinners
        waitList(*all)
        shadowOf(list).performItemClick(shown().indexOf("CR/7/2023"))
        waitUntil("view") { v<EditText>(R.id.edit_case_number).text.toString() == "CR/7/2023" }
        // A null court and case type hide their spinners with INVISIBLE, which keeps their layout
        // space, while the party spinner stays visible.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), listOf(R.id.spinner_case_court_name,
            R.id.spinner_case_type, R.id.spinner_case_for).map { v<Spinner>(it).visibility })
    }

    @Test
    fun updateSavesTheEditAndTheListShowsIt() {
        // Update opens the form in edit mode, filled from the case, with Save visible.
        menu("CS/12/2024", R.id.menu_case_update)
        frag("update_case_fragment")
        assertEquals("State", v<EditText>(R.id.edit_case_opposite).text.toString())
        assertEquals(View.VISIBLE, v<Button>(R.id.button_case_save).visibility)
        v<EditText>(R.id.edit_case_opposite).setText("State of Goa")
        click(R.id.button_case_save)
        toast("Case Saved Successfully!")
        // The list still holds only today's case, and its row shows the new opposite party.
        waitUntil("edited row") { shown() == open.toList() && texts(row("CS/12/2024")).contains("State of Goa") }
        assertEquals("State of Goa", stored(1)!!["oppositeParty"].asString)
    }

    @Test
    fun closeMovesTheCaseToClosedCases() {
        menu("CS/12/2024", R.id.menu_case_close)
        dialogButton("dialog_close", R.id.dialog_btn_yes)
        toast("Case Closed successfully!")
        // Once closed, the case leaves the open list, which is then empty, and appears under
        // closed cases.
        waitList()
        click(R.id.check_closed_cases)
        waitList(*open)
        assertFalse(stored(1)!!["isOpen"].asBoolean)
    }

    @Test
    fun deleteRemovesTheCaseUnlessCancelled() {
        menu("CS/12/2024", R.id.menu_case_delete)
        // No cancels the delete, so a second attempt is made, and only Yes removes the case.
        dialogButton("dialog_delete", R.id.dialog_btn_no)
        menu("CS/12/2024", R.id.menu_case_delete)
        dialogButton("dialog_delete", R.id.dialog_btn_yes)
        toast("Case deleted successfully!")
        waitList()
        assertEquals(null, stored(1))
        // Five cases were stored before the delete, and four remain.
        assertEquals(4, Backend.server.store.cases.size)
    }

    @Test
    fun repliesArrivingAfterLeavingTheScreenAreDropped() {
        val fm = main.supportFragmentManager
        // A reload, answered after a tap opened a case.
        v<View>(R.id.btn_clear_filters).performClick()
        // Tapping the first row opens a case before the reload's reply is handled.
        shadowOf(list).performItemClick(0)
        fm.executePendingTransactions()
        settle()
        main.onBackPressed()
        // A save, answered after Back left the form.
        click(R.id.fab_add_cases_clients)
        frag("add_case_fragment")
        v<View>(R.id.button_case_save).performClick()
        main.onBackPressed()
        settle()
        // The late save still reached the server, so the five stored cases become six.
        assertEquals(6, Backend.server.store.cases.size)
        // A delete, answered after the menu opened the clients.
        menu(shown().first(), R.id.menu_case_delete)
        (frag("dialog_delete") as DialogFragment).dialog!!.findViewById<View>(R.id.dialog_btn_yes)!!.performClick()
        shadowOf(main).clickMenuItem(R.id.menu_main_clients)
        fm.executePendingTransactions()
        settle()
        // The late delete also reached the server, so six cases become five.
        assertEquals(5, Backend.server.store.cases.size)
    }

    @Test
    fun highlightSavesTheChosenColourAndTheRowShowsIt() {
        menu("CS/12/2024", R.id.menu_case_highlight)
        (frag("dialog_color_picker") as DialogFragment).dialog!!.findViewById<RadioButton>(R.id.radio_color_green)!!.isChecked = true
        dialogButton("dialog_color_picker", R.id.dialog_btn_ok)
        toast("Case Highlight saved successfully!")
        // The row repaints in the saved colour, and the stored string parses to the same ARGB
        // value.
        waitUntil("green row") { (row("CS/12/2024").background as ColorDrawable).color == 0xFFC8E6C9.toInt() }
        assertEquals(0xFFC8E6C9.toInt(), Color.parseColor(stored(1)!!["color"].asString))
    }

    @Test
    fun remindMeOpensACalendarInsertForTheChosenDayAndTime() {
        menu("CS/12/2024", R.id.menu_case_remindme)
        val d = (frag("dialog_reminder") as DialogFragment).dialog!!
        // Months are zero-based, so 0 is January.
        d.findViewById<DatePicker>(R.id.datepicker_reminder)!!.updateDate(2030, 0, 15)
        d.findViewById<TimePicker>(R.id.timepicker_reminder)!!.apply { hour = 10; minute = 30 }
        dialogButton("dialog_reminder", R.id.dialog_btn_set)
        val i = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(1894703400000, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)) // 15/01/2030 10:30 UTC
        // The event title joins the two parties with " Vs ", and the location is the court name.
        assertEquals("Petitioner Vs State", i.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("District Court", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
    }
}
