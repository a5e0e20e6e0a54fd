package com.dortaria.mallya.view.navigation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.dortaria.mallya.R
import com.dortaria.mallya.view.device.DeviceFragment
import com.dortaria.mallya.view.help.HelpPreferenceFragment
import com.dortaria.mallya.view.home.BottomBarHiddenAction
import com.dortaria.mallya.view.home.HomeFragment

/**
 * Hosts the three tabs. Their fragments stay added and only the selected one is shown and resumed; the
 * "tabIdToChange" extra picks the tab, in onCreate and in onNewIntent. The slots' status buttons
 * and panels and the new-injection popup, used by HomeFragment, are this activity's views.
 */
class NavigationActivity : AppCompatActivity() {

    enum class TabState(val id: Int) {
        HOME_TAB_STATE(0),
        MALLYA_DEVICE_STATE(1),
        HELP_TAB_STATE(2)
    }

    private lateinit var fragments: List<Fragment>
    private lateinit var tabs: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)

        tabs = listOf(findViewById(R.id.homeTab), findViewById(R.id.deviceTab), findViewById(R.id.helpTab))
        // Fragments restored with the activity are found by tag rather than added again.
        val transaction = supportFragmentManager.beginTransaction()
        fragments = TabState.values().map { tabState ->
            supportFragmentManager.findFragmentByTag(tabState.name) ?: when (tabState) {
                TabState.HOME_TAB_STATE -> HomeFragment()
                TabState.MALLYA_DEVICE_STATE -> DeviceFragment()
                TabState.HELP_TAB_STATE -> HelpPreferenceFragment()
            }.also { transaction.add(R.id.navigationFragmentContainer, it, tabState.name) }
        }
        transaction.commitNow()

        TabState.values().forEach { tabState ->
            tabs[tabState.ordinal].setOnClickListener { changeTab(tabState.id) }
        }
        changeTab(intent.getIntExtra("tabIdToChange", TabState.HOME_TAB_STATE.id))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        changeTab(intent.getIntExtra("tabIdToChange", TabState.HOME_TAB_STATE.id))
    }

    private fun changeTab(tabId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        TabState.values().forEach { tabState ->
            val selected = tabState.id == tabId
            // The shown tab is resumed (its onResume reloads it), the hidden ones are paused.
            if (selected) transaction.show(fragments[tabState.ordinal]).setMaxLifecycle(fragments[tabState.ordinal], Lifecycle.State.RESUMED)
            else transaction.hide(fragments[tabState.ordinal]).setMaxLifecycle(fragments[tabState.ordinal], Lifecycle.State.STARTED)
            tabs[tabState.ordinal].isSelected = selected
            tabs[tabState.ordinal].setTextColor(getColor(if (selected) R.color.default_text_color_active else R.color.default_text_color))
        }
        transaction.commitNow()
        // The slots' status buttons and panels belong to the home tab only.
        findViewById<View>(R.id.homeStatusViews).isVisible = tabId == TabState.HOME_TAB_STATE.id
        findViewById<View>(R.id.homeStatusPanels).isVisible = tabId == TabState.HOME_TAB_STATE.id
    }

    /**
     * Hides the bottom bar, then runs the action (which shows the new-injection popup).
     */
    fun hideBottomBar(action: BottomBarHiddenAction) {
        findViewById<View>(R.id.bottomNavigation).isVisible = false
        action()
    }

    fun displayBottomBar() {
        findViewById<View>(R.id.bottomNavigation).isVisible = true
    }

    /**
     * Back first closes the new-injection popup, if it is shown.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if ((fragments[TabState.HOME_TAB_STATE.ordinal] as HomeFragment).shouldProceedBackButton()) {
            super.onBackPressed()
        }
    }
}
