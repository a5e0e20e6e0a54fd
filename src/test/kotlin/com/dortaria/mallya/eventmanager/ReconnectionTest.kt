/*
 * Drives the app end to end on a Robolectric host, with a simulated pen standing in for the
 * device. The main test pairs a pen and gives it a drug. It then restarts the app while the pen is
 * away, lets the pen record two injections, and brings it back near. It checks that the pen
 * reconnects with the same registration id and that both doses reach Home's history. Two further
 * tests check that releasing the pairing controller disconnects the pen and stops scanning, and
 * that a `Ble` whose service never connected still accepts a mode switch.
 */
package com.dortaria.mallya.eventmanager

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.ble.util.AutoPairingController
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.penselection.PenConfirmationActivity
import com.dortaria.mallya.view.penselection.PenConfirmationSummaryActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.startWithPairedPen
import com.dortaria.mallya.view.waitForTheNextSecond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 9's run: from the start with the pen near, pairing, the drug, a restart, the reconnection and its injections on Home. */
@RunWith(RobolectricTestRunner::class)
class ReconnectionTest {

    /**
     * Bluetooth is switched on before the pen is built, so the pen's adapter state is already on
     * when the app starts.
     */
    private val run = AppRun().bluetoothOn()
    /**
     * Starts near the phone, so the pairing screens can find it once it enters pairing mode.
     */
    private val pen = SimulatedPen(run.application).near()

    /** A finger's tap on a row of a list that reads touches. */
    private fun tapRow(list: RecyclerView, position: Int) {
        // The row must already be laid out, or the `!!` fails: tapping a row that is scrolled off
        // screen throws rather than scrolling to it.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Both events carry the same down time and event time, as a tap with no movement; the
        // centre of the row keeps the touch inside its bounds.
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, it, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        }
        // Drains the looper so the click handler and the activity start it posts have run before
        // the caller waits for the next screen.
        run.idle()
    }

    @Test
    fun aPenPairedAndGivenItsDrugReconnectsAfterARestartAndItsInjectionsShowOnHome() {
        // Stores the country, accepted terms and skipped quick start, so the launch goes straight
        // to Home instead of the onboarding.
        ApplicationRepository().apply { updateCountryCode("FRA"); setTermsOfUseAccepted(); setIsQuickStartAtLaunch(false) }
        run.start().waitFor(NavigationActivity::class.java)
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        run.idle().waitFor(BeforePairingActivity::class.java)
        pen.pairingMode()
        run.click(R.id.nextButton).waitFor(PenSelectionActivity::class.java)
        tapRow(run.view(R.id.penSelectionListView), 1) // the first drug, below the pen model's header
        run.waitFor(PenConfirmationActivity::class.java)
        run.click(R.id.penSelectionConfirmButton).waitFor(PenConfirmationSummaryActivity::class.java)
        run.click(R.id.validateButton).waitFor(NavigationActivity::class.java)
        // Read after validation, so it is the id the pen was given during this pairing.
        val regId = pen.regId
        // The repository keeps the registration id as a string keyed by the pen's id, so the
        // numeric id is compared through `toString()`.
        assertEquals(regId.toString(), EasylogRepository().getEasylog(pen.id)!!.registrationId)

        // Away from the phone, the app restarts and the pen records two injections; then it comes near again.
        pen.away()
        // The pen is already away, so the new process starts with the pen out of reach and has to
        // find it again on its own.
        run.restart().waitFor(NavigationActivity::class.java)
        // The injections must fall in a later second than the drug's date, or the app would not
        // give them the drug.
        waitForTheNextSecond()
        // The injections are recorded while the pen is away; `near()` comes last, so they can only
        // reach the app through the reconnection.
        pen.inject(4).inject(12).near()
        // Thirty idle steps leave time for the scan, the connection and the injection sync to
        // finish before anything is checked.
        run.idle(30)

        assertTrue(pen.connected)
        // An unchanged registration id shows the pen was reconnected with its stored registration,
        // not paired again.
        assertEquals(regId, pen.regId)
        val history = run.view<RecyclerView>(R.id.injectionsHistory)
        // Reads only the laid-out children, so the history must show both rows without scrolling.
        val doses = (0 until history.childCount).map { history.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.injectionDose).text.toString() + it.findViewById<TextView>(R.id.injectionFormat).text }
        // Sorting makes the check independent of the order the history lists the two doses in.
        assertEquals(listOf("12 U", "4 U"), doses.sorted())
    }

    @Test
    fun theReleasedControllerDisconnectsItsPenAndScansNoMore() {
        run.startWithPairedPen(pen)
        // The controller is a private field of the `Ble` singleton and is read by reflection.
        // Renaming that field breaks this test at run time, not at compile time.
        val controller = Ble::class.java.getDeclaredField("autoPairingController").apply { isAccessible = true }.get(Ble.instance) as AutoPairingController
        controller.release()
        // Two idle steps let the disconnection and the scan stop reach the shadowed Bluetooth
        // stack.
        run.idle(2)

        assertFalse(pen.connected)
        val scanner = (run.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // No scan callback is left registered with the shadow scanner after the release.
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
    }

    @Test
    fun beforeItsServiceConnectsBleKnowsNoPenAndTakesTheModeSwitch() {
        // The private constructor is called by reflection to get an instance that never bound its
        // service, separate from `Ble.instance`.
        val ble = Ble::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        ble.switchToPairingMode()
        // The pen is near but unknown to this instance, so `isConnected` returns false instead of
        // failing.
        assertFalse(ble.isConnected(pen.id))
    }
}
