/*
 * Walks through calibrating a connected pen, reached from the Calibrate button in slot A's status
 * panel. The simulated pen reports a status that makes Home offer calibration. Each test pairs it
 * through `startWithPairedPen` and opens the calibration at its first step. The tests then advance
 * with Next, check each step's text, and check the orders sent to the pen. They also feed the
 * pen's traces back to the screen: calibration started and finished, the charger plugged, and the
 * pen going away.
 */
package com.dortaria.mallya.view.calibration

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.startWithPairedPen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: calibrating the connected pen, reached from Calibrate in slot A's red status panel. */
@RunWith(RobolectricTestRunner::class)
class CalibrationTest {

    private val run = AppRun()
    private val pen = SimulatedPen(run.application).status(state = 6, permissions = 0x03) // offset to refresh, calibration allowed

    /**
     * Reads strings from the application's resources, so the expected texts match the app's
     * locale.
     */
    private fun string(id: Int) = run.application.getString(id)
    private fun text(id: Int) = run.view<TextView>(id).text.toString()

    /** Home's slot A opens its status panel, whose Calibrate opens the calibration at its first step. */
    private fun calibrate(): CalibrationActivity {
        run.startWithPairedPen(pen)
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        // One idle step lets the status panel open before its Calibrate button is clicked.
        run.idle(1).click(R.id.homeCalibrationButton)
        return run.idle(1).waitFor(CalibrationActivity::class.java)
    }

    @Test
    fun theStepsTheOrderAndTheEndCheck() {
        calibrate()
        assertEquals(string(R.string.calibration_step1), text(R.id.calibration_videoText))
        run.click(R.id.nextButton).idle(1)
        assertEquals(string(R.string.calibration_step2), text(R.id.calibration_videoText))
        // No order has been sent by step 2; the first order comes only on the move to step 3.
        assertEquals(emptyList<Int>(), pen.orders)

        run.click(R.id.nextButton).idle(1)
        assertEquals(string(R.string.calibration_step3), text(R.id.calibration_videoText))
        assertEquals(listOf(0), pen.orders) // StartAutoCalibration
        // Next stays hidden while the pen calibrates, so only the pen's traces can move the screen
        // on.
        assertFalse(run.view<View>(R.id.nextButton).isVisible)

        pen.trace(18).trace(19) // autocalibration started, finished
        run.idle(1)
        assertEquals(string(R.string.calibration_step4), text(R.id.calibration_imageText))
        // The check mark is identified by the resource it was loaded from, as the shadow drawable
        // records it.
        assertEquals(R.drawable.icon_check, shadowOf(run.view<ImageView>(R.id.calibration_imageImage).drawable).createdFromResId)
        assertEquals(string(R.string.calibration_end), text(R.id.nextButtonTextView))
        // The end button leaves calibration and returns to Home.
        run.click(R.id.nextButton).waitFor(NavigationActivity::class.java)
    }

    @Test
    fun aPluggedChargerShowsTheUnplugStepAndADisconnectedPenItsMessage() {
        calibrate()
        // The power state is set before the trace, so the screen finds the charger plugged when it
        // reacts to trace 5.
        pen.power(plugged = true).trace(5) // charger plugged
        run.idle(1)
        assertEquals(string(R.string.calibration_easylogPlugged), text(R.id.calibration_videoText))
        assertFalse(run.view<View>(R.id.nextButton).isVisible)

        pen.away()
        // Two idle steps give the disconnection time to reach the screen.
        run.idle(2)
        assertEquals(string(R.string.calibration_disconnected), text(R.id.calibration_imageText))
        assertEquals(R.drawable.icon_bluetooth, shadowOf(run.view<ImageView>(R.id.calibration_imageImage).drawable).createdFromResId)
    }
}
