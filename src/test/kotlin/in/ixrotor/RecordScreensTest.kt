package `in`.ixrotor

import android.app.AlertDialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import `in`.ixrotor.activities.MainActivity
import `in`.ixrotor.fragments.*
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.rest.*

/** Clients, courts, case types and party payments: one table row per screen, one test per job. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class RecordScreensTest(private val s: Screen) {

    // One screen's data. rows are the expected list rows in order, and fields are the form's
    // EditText ids in the order that seed and new follow. seed holds row 0's form values, new the
    // values typed for an add, and newRow the row that add should produce. required lists the
    // fields that block a save when blank, toast is the save toast's prefix, and spare is the JSON
    // of an extra record that the delete test seeds.
    class Screen(val name: String, val menu: Int, val list: Class<*>, val form: Class<*>, val kind: Kind,
                 val rows: List<String>, val fields: List<Int>, val seed: List<String>, val new: List<String>,
                 val newRow: String, val required: List<Int>, val save: Int, val toast: String, val spare: String) {
        /**
         * The runner's name pattern {0} uses this, so test names read like [clients].
         */
        override fun toString() = name
    }

    companion object {
        /**
         * The runner builds one test instance per array and passes its single element to the
         * constructor, which is why each Screen is wrapped in arrayOf<Any>.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = listOf(
            Screen("clients", R.id.menu_main_clients, ClientListFragment::class.java, AddClientFragment::class.java,
                CLIENT, listOf("1|Ravi Kumar|ravi@example.com|9811111111", "2|Meera Shah|meera@example.com|9822222222"),
                listOf(R.id.edit_client_first_name, R.id.edit_client_last_name, R.id.edit_client_mobile_number,
                    R.id.edit_client_email, R.id.edit_client_address),
                listOf("Ravi", "Kumar", "9811111111", "ravi@example.com", "12 MG Road"),
                listOf("Anil", "Joshi", "9833333333", "anil@example.com", "7 Hill Road"),
                "3|Anil Joshi|anil@example.com|9833333333",
                listOf(R.id.edit_client_first_name, R.id.edit_client_last_name), R.id.button_client_save, "Client",
                """{"firstName":"Old","lastName":"Client"}"""),
            Screen("courts", R.id.menu_main_courts, CourtsListFragment::class.java, AddCourtFragment::class.java,
                COURT, listOf("District Court|Pune|Civil Judge"),
                listOf(R.id.edit_court_name, R.id.edit_court_place, R.id.edit_court_designation),
                listOf("District Court", "Pune", "Civil Judge"), listOf("Sessions Court", "Nashik", "Sessions Judge"),
                "Sessions Court|Nashik|Sessions Judge", listOf(R.id.edit_court_name), R.id.button_court_save, "Court",
                """{"name":"Old Court"}"""),
            Screen("case types", R.id.menu_main_case_types, CaseTypeListFragment::class.java,
                AddCaseTypeFragment::class.java, CASE_TYPE, listOf("Civil"), listOf(R.id.edit_case_type),
                listOf("Civil"), listOf("Criminal"), "Criminal", listOf(R.id.edit_case_type),
                R.id.button_case_type_save, "CaseType", """{"caseType":"Old Type"}"""),
            Screen("payments", R.id.menu_main_payments, PartyPaymentsListFragment::class.java,
                AddPaymentFragment::class.java, PAYMENT, listOf("Ravi Kumar|25000|Yes|10/01/2024"),
                listOf(R.id.edit_payment_name, R.id.edit_payment_fees, R.id.edit_payment_date),
                listOf("Ravi Kumar", "25000", "10/01/2024"), listOf("Meera Shah", "12000", "05/02/2024"),
                "Meera Shah|12000|No|05/02/2024",
                listOf(R.id.edit_payment_name, R.id.edit_payment_fees, R.id.edit_payment_date),
                R.id.button_payment_save, "Party Payment", """{"partyName":"Old Party"}"""),
        ).map { arrayOf<Any>(it) }
    }

    @Before
    fun setUp() {
        // A new store for each test, so records that an earlier test added or deleted never show
        // here; the server and its port stay the same.
        Backend.fresh()
        clearCaches()
    }

    /** Caches left by other tests would be shown instead of the fresh store. */
    private fun clearCaches() {
        UserSession.mUserClientsList = ArrayList()
        UserSession.mUserCourtsList = ArrayList()
        UserSession.mUserCaseTypes = ArrayList()
        UserSession.mUserPaymentsList = ArrayList()
    }

    // Set by start(), which every test must call before any helper that reads views.
    private lateinit var main: MainActivity

    private fun start() {
        main = launchLoggedIn()
        // Lets the cases list's (two) loads land before the menu replaces it.
        waitUntil("the cases list") { main.findViewById<ListView>(R.id.list_home_case)!!.adapter != null &&
            main.supportFragmentManager.findFragmentByTag("dialog_loading") == null }
        // This swaps the cases list for this screen's list. The wait below returns only once a row
        // is drawn, so every seed needs at least one record of this kind.
        shadowOf(main).clickMenuItem(s.menu)
        waitUntil("${s.name} rows") { rows().isNotEmpty() }
    }

    private fun shown(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.container)
    private fun listView() = shown()!!.view!!.findViewById<ListView>(R.id.list_home_case)!!
    // The server's request threads change these lists while holding the same lock, so the size is
    // never read mid-change.
    private fun count() = synchronized(Backend.server.store) { Backend.server.store.rows(s.kind).size }

    // Collects depth first in child order. ViewGroup is tested before TextView, and a TextView
    // without an id adds nothing, so only id'd views make up a row string.
    private fun texts(v: View): List<String> = when {
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.id != View.NO_ID -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The list's rows as the adapter draws them, the id'd texts joined by "|". */
    private fun rows(): List<String> {
        // Gives an empty list while the cases list or a form fills the container, so waits on
        // rows() just keep polling during a switch.
        val f = shown()?.takeIf { it.javaClass == s.list } ?: return emptyList()
        val l = f.view?.findViewById<ListView>(R.id.list_home_case)
        val a = l?.adapter ?: return emptyList()
        // getView with no recycled view draws every position, including rows not laid out on
        // screen; a court row comes out as name|place|designation.
        return (0 until a.count).map { texts(a.getView(it, null, l)).joinToString("|") }
    }

    private fun form(): View {
        // Keeps polling while a list or another form class is shown, up to waitUntil's 15 second
        // limit.
        waitUntil("${s.form.simpleName}") { shown()?.javaClass == s.form && shown()?.view != null }
        return shown()!!.view!!
    }

    private fun View.field(id: Int) = findViewById<EditText>(id)!!
    private fun View.values() = s.fields.map { field(it).text.toString() }
    // zip stops at the shorter list: extra values are dropped, and fields without a value keep
    // their text.
    private fun View.fill(values: List<String>) = s.fields.zip(values).forEach { (id, v) -> field(id).setText(v) }

    /** Long-presses row [pos] and picks [item] from the context menu the app builds. */
    private fun contextMenu(pos: Int, item: String) {
        val l = listView()
        // childCount counts only rows already laid out, so the long-press needs row pos drawn
        // first.
        waitUntil("row $pos laid out") { l.childCount > pos }
        assertTrue(l.getChildAt(pos).performLongClick())
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val titles = (0 until menu.listView.count).map { menu.listView.adapter.getItem(it).toString() }
        // Picks the item by title rather than by index, so the menu's order does not matter.
        shadowOf(menu).clickOnItem(titles.indexOf(item))
    }

    /** Answers Yes in the delete dialog that the app shows. */
    private fun confirmDelete() {
        waitUntil("the delete dialog") { main.supportFragmentManager.findFragmentByTag("dialog_delete") != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("dialog_delete") as DialogFragment
        dialog.dialog!!.findViewById<View>(R.id.dialog_btn_yes)!!.performClick()
    }

    @Test
    fun listShowsServerRecords() {
        start()
        assertEquals(s.rows, rows())
    }

    @Test
    fun addSavesValidFormAndSendsNothingWithEmptyRequiredField() {
        start()
        // Counted before any save, so the loop can show that a blocked save sent nothing.
        val before = count()
        main.findViewById<View>(R.id.fab_add_cases_clients)!!.performClick()
        val form = form()
        assertTrue(form.values().all { it.isEmpty() })
        // Each pass refills every field and then blanks one required field; clients take two
        // passes, blanking the first name and then the last name.
        for (r in s.required) {
            form.fill(s.new)
            form.field(r).setText("")
            form.findViewById<View>(s.save)!!.performClick()
            // A condition that is already true runs the main looper once, so the click's posted
            // work finishes before the checks.
            waitUntil("idle") { true }
            assertNotNull("error on ${main.resources.getResourceEntryName(r)}", form.field(r).error)
            assertEquals(before, count())
        }
        form.fill(s.new)
        form.findViewById<View>(s.save)!!.performClick()
        // The row appears only after the server replies and the list reloads; the toast and count
        // are checked after that.
        waitUntil("the new record in the list") { s.newRow in rows() }
        assertEquals("${s.toast} Saved Successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, count())
    }

    @Test
    fun tappingRowOpensReadOnlyForm() {
        start()
        val l = listView()
        // Clicks position 0 with a freshly drawn view, so the row need not be laid out.
        l.performItemClick(l.adapter.getView(0, null, l), 0, 0)
        val form = form()
        assertEquals(s.seed, form.values())
        // Read-only means every field is disabled and the save button is hidden or gone, either of
        // which is not VISIBLE.
        assertTrue(s.fields.none { form.field(it).isEnabled })
        assertNotEquals(View.VISIBLE, form.findViewById<View>(s.save)!!.visibility)
    }

    @Test
    fun updateFromContextMenuSendsEdit() {
        start()
        contextMenu(0, "Update")
        val form = form()
        assertEquals(s.seed, form.values())
        assertTrue(s.fields.all { form.field(it).isEnabled })
        // Only the first field changes, so the wait can spot the edit by that single value in the
        // first row.
        form.field(s.fields[0]).setText(s.new[0])
        form.findViewById<View>(s.save)!!.performClick()
        waitUntil("the edit in the list") { rows().firstOrNull()?.contains(s.new[0]) == true }
        assertEquals(s.rows.size, rows().size)
    }

    @Test
    fun deleteFromContextMenuRemovesRecord() {
        // Added under the store lock as user 1 before start(), so the first load already holds it.
        // store.add appends it, so it is the last row, and each spare JSON puts Old into that row.
        synchronized(Backend.server.store) {
            Backend.server.store.add(s.kind, JsonParser().parse(s.spare).asJsonObject, 1)
        }
        start()
        assertTrue(rows().last().contains("Old"))
        contextMenu(rows().size - 1, "Delete")
        confirmDelete()
        // Requiring a non-empty list skips the moments when the list is swapped or reloading and
        // rows() is empty.
        waitUntil("the record gone") { rows().isNotEmpty() && rows().none { "Old" in it } }
        assertEquals(s.rows, rows())
    }

    @Test
    fun deletingTheLastRecordEmptiesTheList() {
        start()
        // The store answers 409 to deleting a client, court or case type that any case still
        // refers to, so cases go first. Payments are not checked that way.
        synchronized(Backend.server.store) { Backend.server.store.cases.clear() }
        // Always deletes the top row. Courts have one seeded row, so the loop runs once and waits
        // for zero rows left.
        for (left in s.rows.size - 1 downTo 0) {
            contextMenu(0, "Delete")
            confirmDelete()
            // Reads the adapter directly, because rows() is also empty while no list is shown,
            // which would let zero rows pass too early.
            waitUntil("$left rows left") { listView().adapter.count == left }
        }
    }

    @Test
    fun repliesArrivingAfterLeavingTheScreenAreDropped() {
        start()
        val fm = main.supportFragmentManager
        // The list's load, answered after the add form replaced the list.
        clearCaches()
        shadowOf(main).clickMenuItem(s.menu)
        // Commits the switch without running the looper, so no reply can be handled in between.
        fm.executePendingTransactions()
        main.findViewById<View>(R.id.fab_add_cases_clients)!!.performClick()
        fm.executePendingTransactions()
        // Lets the late reply land on a list that is no longer shown; this test fails only if that
        // throws.
        settle()
        // A save, answered after Back left the form.
        val before = count()
        form().fill(s.new)
        form().findViewById<View>(s.save)!!.performClick()
        // Back comes before the looper runs, so the save's reply reaches a form that has already
        // left.
        main.onBackPressed()
        settle()
        // The store shows the save arrived even though its reply was dropped.
        assertEquals(before + 1, count())
        // A delete, answered after the menu opened the cases list.
        contextMenu(0, "Delete")
        confirmDelete()
        // Leaves for the cases list before the delete's reply is handled; this last part asserts
        // nothing and passes when nothing throws.
        shadowOf(main).clickMenuItem(R.id.menu_main_cases)
        fm.executePendingTransactions()
        settle()
    }
}
