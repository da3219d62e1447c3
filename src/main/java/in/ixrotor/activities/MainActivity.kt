/*
 * Shows one screen at a time in R.id.container of activity_main. onCreate puts the case list there
 * only on a fresh start. onOptionsItemSelected maps each menu_main item to a new fragment instance
 * and swaps it into the container. Items it does not map go to the superclass, and the
 * superclass's result is returned.
 */
package `in`.ixrotor.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import `in`.ixrotor.R
import `in`.ixrotor.fragments.CaseTypeListFragment
import `in`.ixrotor.fragments.CasesListFragment
import `in`.ixrotor.fragments.ClientListFragment
import `in`.ixrotor.fragments.CourtsListFragment
import `in`.ixrotor.fragments.PartyPaymentsListFragment
import `in`.ixrotor.fragments.SettingsFragment

import timber.log.Timber

/**
 * Hosts every screen in R.id.container. It opens on the case list, and the options menu switches
 * between the top-level lists and settings.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, CasesListFragment.newInstance())
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Building the fragment in a when-expression lets the else branch return early, so an
        // unmapped item never reaches the transaction below.
        val fragment: Fragment = when (item.itemId) {
            R.id.menu_main_cases -> CasesListFragment.newInstance()
            R.id.menu_main_clients -> ClientListFragment.newInstance()
            R.id.menu_main_courts -> CourtsListFragment.newInstance()
            R.id.menu_main_case_types -> CaseTypeListFragment.newInstance()
            R.id.menu_main_payments -> PartyPaymentsListFragment.newInstance()
            R.id.menu_main_settings -> SettingsFragment.newInstance()
            else -> return super.onOptionsItemSelected(item)
        }
        Timber.d("Show ${fragment.javaClass.simpleName}")
        // replace adds no back-stack entry, so Back does not return to the previous list.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        // Returning true marks the item as handled here.
        return true
    }
}
