package com.dortaria.mallya.view.onboarding

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Application
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.navigation.NavigationActivity.TabState
import org.robolectric.shadows.ShadowDialog

// What the onboarding screens store, written through the app's repositories before a run starts.
internal fun chooseMarket() = ApplicationRepository().updateCountryCode("NLD")
internal fun acceptTerms() = ApplicationRepository().setTermsOfUseAccepted()
internal fun finishQuickStart() = ApplicationRepository().setIsQuickStartAtLaunch(false)
internal fun pairPenWithDrug(uniqueId: String) = EasylogRepository().run {
    addEasylog(uniqueId, "AA:BB:CC:DD:EE:0$uniqueId", "1", "EASYLOGV3_KWIKPEN")
    updateEasylogDrug(uniqueId, "NOVORAPID")
}
internal fun setUpInstall(vararg pens: String) {
    chooseMarket(); acceptTerms(); finishQuickStart(); pens.forEach(::pairPenWithDrug)
}

internal val stored: Application get() = ApplicationRepository().getApplication()!!

internal val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps a button of the dialog on screen. */
internal fun AppRun.answer(which: Int): AppRun {
    dialog.getButton(which).performClick()
    return idle(1)
}

/** Touches the row at [position] of a list as a finger does (down, then up on the same spot). */
internal fun AppRun.touchRow(listId: Int, position: Int): AppRun {
    val list = view<RecyclerView>(listId)
    val row = list.getChildAt(position)
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val time = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    return idle(1)
}

/** Opens the Help tab of NavigationActivity, scrolls to the item [key] and taps it. */
internal fun AppRun.tapHelpItem(key: String): AppRun {
    click(R.id.helpTab).idle(1)
    val help = (activity as FragmentActivity).supportFragmentManager
        .findFragmentByTag(TabState.HELP_TAB_STATE.name) as PreferenceFragmentCompat
    help.scrollToPreference(key)
    idle(1)
    val rows = help.listView
    (0 until rows.childCount).map(rows::getChildAt)
        .single { it.findViewById<TextView>(android.R.id.title)?.text == help.findPreference<Preference>(key)!!.title }
        .performClick()
    return idle(1)
}

/** The tab NavigationActivity shows: the one whose fragment is not hidden. */
internal val NavigationActivity.shownTab: TabState
    get() = TabState.values().single { !supportFragmentManager.findFragmentByTag(it.name)!!.isHidden }
