/*
 * Robolectric tests that drive Home while a SimulatedPen is paired to slot A. Each test first
 * calls run.startWithPairedPen(pen), because every later event and view lookup goes through that
 * running app. The pen then emits power, status, injection, error or new-mounting events, and
 * run.idle lets them reach the screen. The test then reads Home's views, the injection history
 * adapter or the Realm repositories. JUnit creates a new instance for each test method, so every
 * test gets its own run and pen from the two fields.
 */
package com.dortaria.mallya.view.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.view.mountingevent.MountingEventActivity
import com.dortaria.mallya.view.mountingevent.MountingEventConfirmationActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penselection.PenConfirmationActivity
import com.dortaria.mallya.view.penselection.PenConfirmationSummaryActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.startWithPairedPen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J8's live part (slot A's status, battery, drug; new injections; errors) and J12 (a new mounting), with the pen connected. */
@RunWith(RobolectricTestRunner::class)
class HomeLiveTest {

    /**
     * One app run per test; every helper below reads views from its current activity.
     */
    private val run = AppRun()
    /**
     * The pen is built on this run's application, so its events reach this app and no other.
     */
    private val pen = SimulatedPen(run.application)

    /**
     * Finds the parent by id first and then the TextView inside it, so a child id such as
     * R.id.contentStatus is read from the named panel, e.g. expandableContentStatusA.
     */
    private fun text(parent: Int, id: Int) = run.view<View>(parent).findViewById<TextView>(id).text.toString()
    /**
     * Expected texts are built from the app's own resources, with format arguments, so the
     * assertions track the string tables instead of copied literals.
     */
    private fun string(id: Int, vararg args: Any) = run.application.getString(id, *args)
    /**
     * Robolectric's shadow records which resource a drawable was inflated from, so the battery
     * icon can be compared against R.drawable ids.
     */
    private fun battery() = shadowOf(run.view<View>(R.id.easylogButtonDetailA).findViewById<ImageView>(R.id.imageViewBattery).drawable).createdFromResId

    @Test
    fun slotAShowsEachStatusThePenReportsItsBatteryAndItsDrug() {
        run.startWithPairedPen(pen)
        // The drug label of the paired pen shows on slot A's detail button.
        assertEquals("Humalog 100", text(R.id.easylogButtonDetailA, R.id.easylogButtonDrugType))
        assertEquals(string(R.string.home_status_easylogReadyToInjection), text(R.id.statusTitleEasylogA, R.id.statusTitleEasylogFront))

        // Level 20 selects the 25 % icon, as the next assertion shows; idle(1) lets the power
        // event reach the view.
        pen.power(level = 20)
        run.idle(1)
        assertEquals(R.drawable.ic_battery_25, battery())
        // The same level with charging = true switches the icon to the charging one, so the
        // charging flag takes precedence over the level.
        pen.power(level = 20, charging = true)
        run.idle(1)
        assertEquals(R.drawable.ic_battery_charging, battery())
        // Level 80 without charging is set before the status loop; no assertion follows it.
        pen.power(level = 80)

        // state read from the pen -> slot title, status panel (a stop-charging trace makes Home read the status)
        val states = listOf(
            0 to (R.string.home_status_notReady to string(R.string.easylogstab_status_easylogNotWellAssembled)),
            1 to (R.string.home_status_easylogReadyToInjection to string(R.string.easylogstab_status_easylogReadyToInjection)),
            2 to (R.string.home_status_easylogDoseSettingsInProgress to string(R.string.easylogstab_status_easylogDoseSettingsInProgress)),
            3 to (R.string.home_status_easylogInjectionInProgress to string(R.string.easylogstab_status_easylogInjectionInProgress)),
            4 to (R.string.home_status_notReady to string(R.string.easylogstab_status_easylogKnobWaitZero)),
            5 to (R.string.home_status_error to string(R.string.easylogstab_status_easylogMagnetOverflow)),
            6 to (R.string.home_status_error to string(R.string.easylogstab_status_easylogMagnetOverflow)),
            7 to (R.string.home_status_error to string(R.string.easylogstab_status_easylogErrorReset, ""))
        )
        // Several states share a title with different details: 0 and 4 both show Not ready, and 5
        // and 6 show the same magnet text. State 7 formats the error-reset text with an empty
        // code.
        for ((state, texts) in states) {
            // trace(4) is chained on the status call, so every state is followed by the trace that
            // makes Home read it.
            pen.status(state = state).trace(4)
            run.idle(1)
            // The "state $state" message names which pen state failed.
            assertEquals("state $state", string(texts.first), text(R.id.statusTitleEasylogA, R.id.statusTitleEasylogFront))
            assertEquals("state $state", texts.second, text(R.id.expandableContentStatusA, R.id.contentStatus))
        }
    }

    @Test
    fun aNewInjectionGoesToTheHistoryAndToThePopupWhileTheBottomBarHides() {
        run.startWithPairedPen(pen)
        // An injection of 4 increments should give exactly one history entry with incrementsSet 4.
        pen.inject(4)
        run.idle(1)

        // The list is read from the adapter's dataSet, not from the drawn rows.
        val history = (run.view<RecyclerView>(R.id.injectionsHistory).adapter as InjectionHistoryAdapter).dataSet
        assertEquals(listOf(4L), history.map { it.incrementsSet })
        // The new injection takes the pen's drug key.
        assertEquals("HUMALOG_100", history.single().drug!!.drugPk)
        assertTrue(run.view<View>(R.id.newInjectionPopup).isVisible)
        assertEquals("4", text(R.id.newInjectionPopup, R.id.doseTextView))
        // The bottom navigation is hidden while the popup is on screen.
        assertFalse(run.view<View>(R.id.bottomNavigation).isVisible)

        // OK starts hiding the popup; idle(1) lets the hide finish before the bar is checked
        // again.
        run.view<View>(R.id.newInjectionPopup).findViewById<View>(R.id.okButton).performClick()
        run.idle(1)
        assertFalse(run.view<View>(R.id.newInjectionPopup).isVisible)
        assertTrue(run.view<View>(R.id.bottomNavigation).isVisible)
    }

    @Test
    fun aNewInjectionDuringThePopupsFadeOutShowsThePopupAgain() {
        run.startWithPairedPen(pen)
        pen.inject(4)
        run.idle(1)
        // No idle after the click, so the next injection arrives before the fade-out ends.
        run.view<View>(R.id.newInjectionPopup).findViewById<View>(R.id.okButton).performClick()
        pen.inject(2) // within the 300 ms fade-out
        run.idle(1)
        assertTrue(run.view<View>(R.id.newInjectionPopup).isVisible)
        // The popup shows the newer dose, 2, and the bar stays hidden.
        assertEquals("2", text(R.id.newInjectionPopup, R.id.doseTextView))
        assertFalse(run.view<View>(R.id.bottomNavigation).isVisible)
    }

    @Test
    fun aNewViewOfHomeListsANewInjectionOnce() {
        run.startWithPairedPen(pen)
        // Home's fragment is looked up by the tag "HOME_TAB_STATE".
        val fragments = (run.activity as FragmentActivity).supportFragmentManager
        val home = fragments.findFragmentByTag("HOME_TAB_STATE")!!
        // Detach then attach rebuilds Home's view while keeping the same fragment; commitNow
        // applies each step synchronously.
        fragments.beginTransaction().detach(home).commitNow()
        fragments.beginTransaction().attach(home).commitNow()
        run.idle(1)
        pen.inject(4)
        run.idle(1)
        // A one-element list checks that an injection after the rebuild is listed exactly once.
        assertEquals(listOf(4L), (run.view<RecyclerView>(R.id.injectionsHistory).adapter as InjectionHistoryAdapter).dataSet.map { it.incrementsSet })
    }

    @Test
    fun anErrorEventShowsErrorDetectedWithItsCode() {
        run.startWithPairedPen(pen)
        // The error code 1 becomes the argument of the error-reset text; state 7 in the first test
        // passes an empty one.
        pen.error(1)
        run.idle(1)

        assertEquals(string(R.string.home_status_error), text(R.id.statusTitleEasylogA, R.id.statusTitleEasylogFront))
        assertEquals(string(R.string.easylogstab_status_easylogErrorReset, "1"), text(R.id.expandableContentStatusA, R.id.contentStatus))
    }

    @Test
    fun aNewMountingConfirmedGivesThePensDrugToItsInjections() {
        run.startWithPairedPen(pen)
        // Mounting id 2 on this injection is treated as a new mounting for the pen, so the app
        // leaves Home for MountingEventActivity.
        pen.inject(4, mountingId = 2)
        run.waitFor(MountingEventActivity::class.java)
        // Until the mounting is answered, the injection's drug is UNDETERMINED.
        assertEquals("UNDETERMINED", InjectionRepository().getNotDeletedInjections().single().drug!!.drugPk)

        // Confirming gives the injection the pen's drug and stores 2 as the pen's lastMountingId.
        run.click(R.id.positiveButton).waitFor(NavigationActivity::class.java)
        assertEquals("HUMALOG_100", InjectionRepository().getNotDeletedInjections().single().drug!!.drugPk)
        assertEquals(2, EasylogRepository().getEasylog(pen.id)!!.lastMountingId)
    }

    @Test
    fun aNewMountingDeniedRunsTheDrugChoice() {
        run.startWithPairedPen(pen)
        pen.inject(4, mountingId = 2)
        run.waitFor(MountingEventActivity::class.java)

        // Denying opens the drug choice. The row at position 1 leads to ABASAGLAR, as the
        // assertion after the flow shows.
        run.click(R.id.negativeButton).waitFor(PenSelectionActivity::class.java)
        tapRow(R.id.penSelectionListView, 1)
        run.waitFor(PenConfirmationActivity::class.java)
        run.click(R.id.penSelectionConfirmButton).waitFor(PenConfirmationSummaryActivity::class.java)
        run.click(R.id.validateButton).waitFor(MountingEventConfirmationActivity::class.java)
        run.click(R.id.confirmButton).waitFor(NavigationActivity::class.java)

        val easylog = EasylogRepository().getEasylog(pen.id)!!
        assertEquals("ABASAGLAR", easylog.drug!!.drugPk)
        assertEquals(2, easylog.lastMountingId)
    }

    /** A finger's tap on a row of a list that reads touches. */
    private fun tapRow(listId: Int, position: Int) {
        val list = run.view<RecyclerView>(listId)
        // findViewHolderForAdapterPosition returns null when the row is not laid out; the !! then
        // fails the test at this line.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        val time = SystemClock.uptimeMillis()
        // Down and up carry the same timestamp, so the list sees one instant tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Coordinates are the row's centre in the list's own coordinate space, with no meta
            // keys.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, it, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        }
        // idle() runs without a count, unlike the idle(1) calls in the tests.
        run.idle()
    }
}
