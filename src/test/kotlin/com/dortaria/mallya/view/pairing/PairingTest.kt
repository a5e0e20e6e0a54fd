/*
 * Exercises pairing of a simulated Bluetooth pen under Robolectric. Most tests walk from Home's
 * empty slot A through BeforePairing into pairing, then check the stored pen record and key, or
 * the dialog that ends pairing. The refusal and abort tests leave state in the app's Ble
 * singleton, so an @After hook cancels its connection timer by reflection. A last test checks the
 * scan cycle of BleScannerWrapperImpl directly against the shadow LE scanner.
 */
package com.dortaria.mallya.view.pairing

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dortaria.mallya.R
import com.dortaria.mallya.ble.base.BleScannerWrapperCallback
import com.dortaria.mallya.ble.base.BleScannerWrapperImpl
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.ble.util.AutoPairingController
import com.dortaria.mallya.ble.util.AutoPairingEvents
import com.dortaria.mallya.eventmanager.Ble
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own run with Bluetooth on
     * and its own pen, which starts near.
     */
    private val run = AppRun().bluetoothOn()
    private val pen = SimulatedPen(run.application).near()

    /**
     * A refused registration leaves the app's 60 s connection timer (a java.util.Timer, real time)
     * running; it would disconnect this run's pen during a later test.
     */
    @After
    fun stopTheConnectionTimer() {
        // Both private fields are read by reflection; the ?. skips cancel when no timer was ever
        // created.
        val controller = Ble::class.java.getDeclaredField("autoPairingController").apply { isAccessible = true }.get(Ble.instance)
        (AutoPairingController::class.java.getDeclaredField("connectionTimeoutTimer").apply { isAccessible = true }.get(controller) as java.util.Timer?)?.cancel()
    }

    /** Home's empty slot A, then BeforePairing's Next with the pen in pairing mode (PairingActivity). */
    private fun pairFromHome(beforeNext: () -> Unit = {}) {
        // Country, accepted terms and no quick start are stored before the start, so the run can
        // be waited on at NavigationActivity.
        ApplicationRepository().apply {
            updateCountryCode("FRA")
            setTermsOfUseAccepted()
            setIsQuickStartAtLaunch(false)
        }
        run.start().waitFor(NavigationActivity::class.java)
        // The status button is looked up inside slot A's status view and clicked directly; idle
        // then lets BeforePairingActivity start.
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        run.idle().waitFor(BeforePairingActivity::class.java)
        // Pairing mode is set before the hook and Next, so the handlers a hook posts run while the
        // pairing screen is already scanning.
        pen.pairingMode()
        beforeNext()
        run.click(R.id.nextButton)
    }

    /** Pairs from Home with the pen refusing, for [seconds]; the message of the dialog that ends pairing. */
    private fun refusalMessage(seconds: Long): CharSequence {
        pairFromHome()
        // The clock is advanced by the given seconds: 20 s is enough for a refused registration
        // and 60 s for five aborted connections; the latest dialog then holds the message.
        run.idle(seconds)
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
    }

    @Test
    fun pairsTheSimulatedPenIntoSlotA() {
        pairFromHome()
        val selection = run.waitFor(PenSelectionActivity::class.java)

        // The selection screen gets the pen's id. The stored record is number 0 (slot A) and holds
        // the registration id, the address as uuid and a model whose metas include the pen's.
        assertEquals(pen.id, selection.intent.getStringExtra("deviceId"))
        val easylog = EasylogRepository().getEasylog(pen.id)!!
        assertEquals(0, easylog.number)
        assertEquals(pen.regId.toString(), easylog.registrationId)
        assertEquals(pen.address, easylog.uuid)
        assertTrue(easylog.penModel!!.metasUUID.contains(pen.meta))
        // The key is kept Base64 (NO_WRAP) in the keystore shared preferences under the pen id, so
        // decoding must give back the pen's bytes.
        val storedKey = run.application.getSharedPreferences("com.dortaria.mallya.keystore", Context.MODE_PRIVATE).getString(pen.id, null)
        assertArrayEquals(pen.key, Base64.decode(storedKey, Base64.NO_WRAP))
        assertNotNull(pen.clock)
        assertEquals(pen.id, EasylogRepository().getEasylog(pen.id)!!.deviceInformation!!.serialNumber)
    }

    @Test
    fun aPenRefusingRegistrationEndsPairingWithItsMessage() {
        pen.refuseRegistration = true
        // A refused registration shows the registrationFailed message and stores no record; its
        // positive button then leaves PairingActivity.
        assertEquals(run.application.getString(R.string.pairing_alertMessage_registrationFailed), refusalMessage(20))
        assertEquals(null, EasylogRepository().getEasylog(pen.id))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle()
        assertTrue(run.activity !is PairingActivity)
    }

    /** Pairing mode's connection events as the Bluetooth stack reports them: [aborts] aborted connections of the pen [id]. */
    private fun abortedConnections(id: String, aborts: Int) {
        // Events go straight into the AutoPairingEvents service: one connect start for a
        // peripheral with the given id and a zeroed 6-byte address, then one pending disconnection
        // per abort.
        val events = Ble.instance.easylogEventsService() as AutoPairingEvents
        events.deviceConnectStart(EasylogPeripheral(run.application, ByteArray(6), id, -8, -55, pen.meta, emptyMap(), AndroidCryptoKeystore()))
        repeat(aborts) { events.connectionPendingDisconnection(id) }
    }

    @Test
    fun abortsOfAnotherPenDoNotCountForTheNextPen() {
        pen.away()
        pairFromHome {
            // While the pairing screen scans: another pen aborts 3 times, the next one twice, then the pen comes near
            Handler(Looper.getMainLooper()).apply {
                // At 2 s and 3 s, two other ids abort 3 and 2 times, together 5, the count that
                // ends pairing in the test below. The pen comes near at 4 s.
                postDelayed({ abortedConnections("AABBCCDDEEFF", 3) }, 2000)
                postDelayed({ abortedConnections("112233445566", 2) }, 3000)
                postDelayed({ pen.near() }, 4000)
            }
        }

        // No dialog at all, then PenSelection: the 3 + 2 aborts of two different ids were not
        // summed into one count of five.
        assertEquals(null, ShadowDialog.getLatestDialog())
        run.waitFor(PenSelectionActivity::class.java)
    }

    @Test
    fun fiveAbortedConnectionsEndPairingWithItsMessage() {
        // With bonding refused, the pen's connections keep aborting until the pendingDisconnection
        // message ends pairing within 60 s.
        pen.refuseBonding = true
        assertEquals(run.application.getString(R.string.pairing_alertMessage_pendingDisconnection), refusalMessage(60))
    }

    /** The scanner scans 5 s in each 10 s; started again 3 s after a first start, its old cycle's timers go. */
    @Test
    fun aScanStartedAgainRunsOnlyTheNewCycle() {
        // The shadow of the system LE scanner lists its registered callbacks; the wrapper itself
        // is looked for among them.
        val scanner = (run.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        val wrapper = BleScannerWrapperImpl(run.application)
        val callback = object : BleScannerWrapperCallback {
            override fun onScanResult(device: Any, rssi: Int, txPower: Int, serviceData: Map<String, ByteArray>) {}
        }
        wrapper.startScan(EasylogPeripheral.getServiceDataHeaderUUID(), false, callback)
        run.idle(3)
        // Restarting at 3 s begins a new cycle: it scans from 3 to 8 s and waits from 8 to 13 s.
        // If the first cycle's timers survived, scanning would resume at 10 s and the wrapper
        // would be registered at 11 s.
        wrapper.stopScan()
        wrapper.startScan(EasylogPeripheral.getServiceDataHeaderUUID(), false, callback)
        run.idle(8)

        // 11 s: the new cycle stopped at 8 s and starts again at 13 s.
        assertFalse(shadowOf(scanner).scanCallbacks.contains(wrapper))
        // At 13 s the new cycle has started scanning again, so the wrapper is registered once
        // more.
        run.idle(2)
        assertTrue(shadowOf(scanner).scanCallbacks.contains(wrapper))
    }
}
