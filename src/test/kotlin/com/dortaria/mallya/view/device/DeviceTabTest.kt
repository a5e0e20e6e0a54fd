/*
 * Drives the Device tab with a SimulatedPen paired to slot A. Each test starts through
 * startWithPairedPen. deviceTab clicks Home's slot-A details button and returns the view of the
 * fragment tagged MALLYA_DEVICE_STATE. A test then acts on a row, the pen's image or a dialog, and
 * checks the screen together with what the pen recorded: its alerts, orders and mute state. It
 * also checks the stored pen record and its key. pen.away() and pen.status(...) change what the
 * pen reports, and each is followed by idling so the app picks up the change.
 */
package com.dortaria.mallya.view.device

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.view.about.AboutActivity
import com.dortaria.mallya.view.details.DetailRow
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.startWithPairedPen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The Device tab with the pen connected: J14 (the pens), J15 (find me), J16 (mute), J17 (forget), J18 (details). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own drawing and animations (the pen's part must not be left faded out)
class DeviceTabTest {

    private val run = AppRun()
    /**
     * The pen is built on the same application as the run, so the app under test and the pen share
     * one context.
     */
    private val pen = SimulatedPen(run.application)

    /** Home's details button of slot A, which opens the Device tab; the tab's view. */
    private fun deviceTab(): View {
        // Every call clicks the details button again, so helpers built on deviceTab, such as
        // pensImage, renavigate each time.
        run.view<View>(R.id.easylogButtonDetailA).findViewById<View>(R.id.viewEasylogDetailsButton).performClick()
        run.idle(1)
        // The !! and requireView make the test fail at once if the tab's fragment or its view is
        // missing.
        return (run.activity as NavigationActivity).supportFragmentManager.findFragmentByTag("MALLYA_DEVICE_STATE")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun string(id: Int) = run.application.getString(id)
    private fun pensImage() = deviceTab().findViewById<ViewGroup>(R.id.colorOnImage)
    /**
     * The pen's key is stored under pen.id in this private preferences file; null means no key is
     * stored.
     */
    private fun storedKey() = run.application.getSharedPreferences("com.dortaria.mallya.keystore", Context.MODE_PRIVATE).getString(pen.id, null)

    @Test
    fun thePairedPensWithTheirConnectionBatteryAndDrug() {
        run.startWithPairedPen(pen)
        val tab = deviceTab()
        assertEquals(1f, tab.findViewById<View>(R.id.mainDetailContent).alpha)
        assertEquals(string(R.string.details_connected), tab.text(R.id.mallyaConnectionStatus))
        assertEquals("Humalog 100", tab.findViewById<View>(R.id.drugRow).findViewById<TextView>(R.id.drugLabel).text.toString())
        val battery = tab.findViewById<ImageView>(R.id.imageViewBatteryState)
        assertTrue(battery.isVisible)
        // createdFromResId names the drawable resource the ImageView was given, so the
        // full-battery icon is checked by its id.
        assertEquals(R.drawable.ic_battery_full, shadowOf(battery.drawable).createdFromResId)
        assertTrue(tab.findViewById<View>(R.id.pairDeviceButton).isVisible)

        pen.away()
        run.idle(2)
        // The disconnected text is a format string, so only the part before its first "%" is
        // compared. That avoids depending on the value formatted into it.
        assertTrue(tab.text(R.id.mallyaConnectionStatus).startsWith(string(R.string.details_disconnected).substringBefore("%")))
        assertFalse(battery.isVisible)
    }

    @Test
    fun findMeRingsThePenOrExplainsWhyItCannot() {
        run.startWithPairedPen(pen)
        deviceTab().findViewById<View>(R.id.findMeRow).performClick()
        run.idle(1)
        // One tap records exactly one alert, with the value 2.
        assertEquals(listOf(2), pen.alerts)

        // The pen now reports permissions 0. The next tap must only explain, so the alert list
        // stays at its single entry.
        pen.status(permissions = 0).trace(25) // IAS not writeable
        run.idle(1)
        deviceTab().findViewById<View>(R.id.findMeRow).performClick()
        run.idle(1)
        assertEquals(string(R.string.details_findMe_cannot_be_triggered_message), dialogMessage())
        assertEquals(listOf(2), pen.alerts)
    }

    @Test
    fun theSoundSwitchMutesAndUnmutesThePen() {
        run.startWithPairedPen(pen)
        val row = deviceTab().findViewById<DetailRow>(R.id.soundSwitchRow)
        assertTrue(row.switch.isVisible && row.switch.isChecked)

        row.switch.performClick()
        // Idling lets the mute change travel to the pen and back before pen.muted and the label
        // are read.
        run.idle(3)
        assertTrue(pen.muted)
        assertEquals(string(R.string.details_mute_status_muted), row.text(R.id.muteLabelStatus))

        row.switch.performClick()
        run.idle(3)
        assertFalse(pen.muted)
        // A checked switch stands for sound on, so unmuting must check it again.
        assertTrue(row.switch.isChecked)
        assertEquals(string(R.string.details_mute_status_on), row.text(R.id.muteLabelStatus))
    }

    @Test
    fun forgettingAConnectedPenResetsItAndRemovesItsKey() {
        run.startWithPairedPen(pen)
        val tab = deviceTab()
        tab.findViewById<View>(R.id.forgetRow).performClick()
        run.idle()
        assertEquals(string(R.string.details_forget_alert_messageConnected), dialogMessage())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle(2)

        assertNull(EasylogRepository().getEasylog(pen.id))
        // Forgetting a connected pen sends it exactly one order, with the value 1. For a
        // disconnected pen the list stays empty.
        assertEquals(listOf(1), pen.orders)
        assertNull(storedKey())
        // The forget row is gone from the tab's view once the pen is removed.
        assertNull(tab.findViewById<View>(R.id.forgetRow))
    }

    @Test
    fun forgettingADisconnectedPenRemovesItAndItsKey() {
        run.startWithPairedPen(pen)
        pen.away()
        run.idle(2)
        deviceTab().findViewById<View>(R.id.forgetRow).performClick()
        run.idle()
        assertEquals(string(R.string.details_forget_alert_messageDisconnected), dialogMessage())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle(2)

        assertNull(EasylogRepository().getEasylog(pen.id))
        assertEquals(emptyList<Int>(), pen.orders)
        assertNull(storedKey())

        // Back on the Injections tab, slot A is free again and pairs a pen.
        run.click(R.id.homeTab).idle(1)
        val slotA = run.view<View>(R.id.statusTitleEasylogA)
        assertEquals(string(R.string.common_pair), slotA.text(R.id.statusTitleEasylogFront))
        slotA.findViewById<View>(R.id.easylogStatusButtonView).performClick()
        // Pairing from the freed slot passes EasylogSlot.A to BeforePairingActivity as the "slot"
        // extra.
        assertEquals(EasylogSlot.A, run.idle(1).waitFor(BeforePairingActivity::class.java, 1).intent.getParcelableExtra<EasylogSlot>("slot"))
    }

    @Test
    fun detailsShowThePensInformationAndTemperature() {
        run.startWithPairedPen(pen)
        deviceTab().findViewById<View>(R.id.aboutRow).performClick()
        val about = run.idle(1).waitFor(AboutActivity::class.java)
        run.idle(1)

        @Suppress("UNCHECKED_CAST")
        val rows = (about.findViewById<ListView>(R.id.listView).adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) as Map<String, String> } })
            .associate { it["title"] to it["content"] }
        assertEquals("Simulated pen maker", rows[string(R.string.about_manufacturer)])
        assertEquals(pen.id, rows[string(R.string.about_serial)])
        // The temperature is shown in both units: 22.0 °C × 9/5 + 32 = 71.6 °F.
        assertEquals(run.application.getString(R.string.about_temperatureValue, "22.0", "71.6"), rows[string(R.string.about_temperature)])
    }

    @Test
    fun findMesLightIs100dpAcrossAndSitsOnItsPointOfThePensImage() {
        run.startWithPairedPen(pen)
        val view = pensImage()
        val image = view.getChildAt(0) as ImageView
        val light = view.getChildAt(1)
        // 100 dp converted with the screen density, within one pixel.
        assertEquals(100 * run.application.resources.displayMetrics.density, light.width.toFloat(), 1f)
        // fit-center: the image's own matrix places its point 62.2% across and 54.6% down
        val point = floatArrayOf(image.drawable.intrinsicWidth * .622f, image.drawable.intrinsicHeight * .546f)
        // mapPoints rewrites the array in place, from drawable coordinates to the ImageView's
        // coordinates, through the fit-center matrix.
        image.imageMatrix.mapPoints(point)
        // The light's centre, from its position plus half its size, must land on the mapped point
        // within one pixel.
        assertEquals(point[0], light.x + light.width / 2f, 1f)
        assertEquals(point[1], light.y + light.height / 2f, 1f)
    }

    @Test
    fun aCancelledTouchOnThePensImageRingsNothingATapRings() {
        run.startWithPairedPen(pen)
        val image = pensImage().getChildAt(0)
        // The first round sends DOWN then CANCEL, the second DOWN then UP. Only the second may
        // ring, which leaves one alert.
        for (actions in listOf(MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP)) {
            listOf(MotionEvent.ACTION_DOWN, actions).forEach { image.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
            run.idle(1)
        }
        assertEquals(listOf(2), pen.alerts)
    }

    @Test
    fun aRecreatedScreenShowsEachPenOnce() {
        run.startWithPairedPen(pen)
        deviceTab()
        // Recreation rebuilds the activity and its fragments, so the device fragment is looked up
        // again instead of reusing the old one.
        run.activity.recreate()
        run.idle(1)
        val device = (run.activity as NavigationActivity).supportFragmentManager.findFragmentByTag("MALLYA_DEVICE_STATE")!!
        // Exactly one list row and one child fragment after recreation shows the restored state
        // added no duplicate pen.
        assertEquals(1, device.requireView().findViewById<ViewGroup>(R.id.easylogFragmentDetailList).childCount)
        assertEquals(1, device.childFragmentManager.fragments.size)
    }
}
