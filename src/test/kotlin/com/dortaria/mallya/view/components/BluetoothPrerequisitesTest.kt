/*
 * Checks the Bluetooth prerequisites on Home and on the pairing screen. The BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT permissions are asked for from a banner, and the host answers that request. A
 * denial leads to a dialog that opens the app settings. Once permitted, an off adapter shows a
 * button that asks the system to enable Bluetooth, and the tests switch it on themselves. Pairing
 * must only scan once both conditions hold. Its arrow animation must run once, however often the
 * off state is announced, and must stop when the screen is left.
 */
package com.dortaria.mallya.view.components

import android.Manifest
import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dortaria.mallya.BuildConfig
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.onboarding.answer
import com.dortaria.mallya.view.onboarding.dialog
import com.dortaria.mallya.view.onboarding.setUpInstall
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.pairing.PairingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** API 35: BLUETOOTH_SCAN and BLUETOOTH_CONNECT, then Bluetooth itself (off on this host until switched on). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BluetoothPrerequisitesTest {

    private val run = AppRun(framesWithClock = true) // the pairing screen's arrow moves for ever
    /**
     * A getter, so every use reads the current default adapter.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    private fun toHome() {
        // Stores the onboarding choices, so the start opens Home.
        setUpInstall()
        run.start().waitFor(NavigationActivity::class.java)
        run.idle(1)
    }

    /** The user switches Bluetooth on, which the system announces. */
    private fun switchBluetoothOn() {
        // The adapter is enabled before the broadcast, so a screen that reads its state on the
        // announcement finds it on.
        shadowOf(adapter).setEnabled(true)
        run.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        run.idle(1)
    }

    private fun shown(id: Int) = run.view<View>(id).isShown

    /** Taps [banner], checks the request, and answers it. */
    private fun askPermissions(banner: Int, grant: Boolean) {
        run.click(banner).idle(1)
        // The request must name both permissions, in this order.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(run.activity).lastRequestedPermission.requestedPermissions)
        // The answer is idled so the activity's result handling has run before the caller checks
        // the banners.
        run.answerPermissions(grant).idle(1)
    }

    @Test
    fun homeAsksForThePermissionsThenForBluetooth() {
        toHome()
        // Writes a screenshot for inspection; nothing asserts on the file.
        run.picture(File("target/screens/issue8/home-permission.png"))
        assertTrue(shown(R.id.blePermissionViewHome))
        assertFalse(shown(R.id.bleOffViewHome))

        askPermissions(R.id.blePermissionViewHome, grant = true)
        run.picture(File("target/screens/issue8/home-bluetooth-off.png"))
        assertFalse(shown(R.id.blePermissionViewHome))
        assertTrue(shown(R.id.bleOffViewHome))

        run.click(R.id.bleOffViewHome).idle(1)
        // Tapping the banner only sends the enable request; Bluetooth stays off until
        // `switchBluetoothOn` runs.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, run.sentOut.last().action)
        switchBluetoothOn()
        assertFalse(shown(R.id.bleOffViewHome))
    }

    @Test
    fun aDeniedPermissionLeadsToTheDialogThatOpensTheAppSettings() {
        toHome()
        askPermissions(R.id.blePermissionViewHome, grant = false)
        assertTrue(shown(R.id.blePermissionViewHome))
        assertTrue(dialog.isShowing)
        // The positive button is the one that leads to the app settings.
        run.answer(AlertDialog.BUTTON_POSITIVE)
        val settings = run.sentOut.last()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(BuildConfig.APPLICATION_ID, run.application.packageName)
        // The settings intent targets this app through a `package:` URI built from its package
        // name.
        assertEquals("package:" + run.application.packageName, settings.dataString)

        // A second tap asks again (the first request has ended), and the second denial shows the dialog again.
        askPermissions(R.id.blePermissionViewHome, grant = false)
        // Counts both permission requests sent out, so the second tap really asked again rather
        // than only showing the dialog.
        assertEquals(2, run.sentOut.count { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS })
        assertTrue(dialog.isShowing)
    }

    @Test
    fun pairingScansOnceThePermissionsAreGrantedAndBluetoothIsOn() {
        toHome()
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        run.idle(1).waitFor(BeforePairingActivity::class.java, 1)
        run.click(R.id.nextButton).idle(1).waitFor(PairingActivity::class.java, 1)
        // Both the disabled-scan view and the permission banner are shown, since neither
        // prerequisite is met yet.
        assertTrue(shown(R.id.scan_disabled_view) && shown(R.id.ble_permission_banner))

        askPermissions(R.id.ble_permission_banner, grant = true)
        assertFalse(shown(R.id.ble_permission_banner))
        assertTrue(shown(R.id.ble_off_button))
        run.click(R.id.ble_off_button).idle(1)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, run.sentOut.last().action)

        switchBluetoothOn()
        // An extra idle step lets the scan begin after Bluetooth comes on.
        run.idle(1)
        run.picture(File("target/screens/issue8/pairing-scanning.png"))
        assertFalse(shown(R.id.scan_disabled_view))
        // A registered scan callback shows that scanning started.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty())
    }

    /** The animators running on [view], from the main thread's animation handler. */
    private fun animatorsOn(view: View): Int {
        // Reaches the animation handler of the current thread by reflection and counts the object
        // animators it holds for this view. It depends on the framework's private
        // `mAnimationCallbacks` field.
        val handler = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.animation.AnimationHandler"), "getInstance")
        return ReflectionHelpers.getField<List<Any?>>(handler, "mAnimationCallbacks").count { it is ObjectAnimator && it.target === view }
    }

    @Test
    fun pairingsArrowToBluetoothRunsOnceAndStopsWithTheScreen() {
        // Granted before start, so the pairing screen has only Bluetooth left to ask for.
        shadowOf(run.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        toHome()
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        run.idle(1).waitFor(BeforePairingActivity::class.java, 1)
        val arrow = run.click(R.id.nextButton).idle(1).waitFor(PairingActivity::class.java, 1).findViewById<View>(R.id.upArrowImage)
        assertTrue(shown(R.id.ble_off_button))
        // Two more off announcements must not start further animators on the arrow.
        repeat(2) { // Bluetooth's state announced again, still off
            run.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
            run.idle(1)
        }
        assertEquals(1, animatorsOn(arrow))

        run.click(R.id.rightTextView).idle(1).waitFor(NavigationActivity::class.java, 1)
        // Leaving for Home must remove the arrow's animator from the handler.
        assertEquals(0, animatorsOn(arrow))
    }
}
