package com.dortaria.mallya.view.onboarding

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.locationpermission.LocationPermissionActivity
import com.dortaria.mallya.view.privacy.PrivacyActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// J4: the privacy notice after the terms; on API 35 it leads straight to the quick start.
@RunWith(RobolectricTestRunner::class)
class PrivacyTest {

    @Test
    fun validatingThePrivacyNoticeOpensTheQuickStart() {
        chooseMarket()
        val run = AppRun(framesWithClock = true).start()
        run.waitFor(TermsActivity::class.java, 4)
        run.click(R.id.acceptTermsButton).answer(DialogInterface.BUTTON_POSITIVE)
        val privacy = run.activity as PrivacyActivity
        assertEquals("file:///android_asset/privacy.html", shadowOf(run.view<WebView>(R.id.privacyWebView)).lastLoadedUrl)
        run.click(R.id.validatePrivacyButton)
        assertTrue(run.activity is MainQuickStartActivity)
        assertTrue(privacy.isDestroyed)
    }

    @Test
    fun grantingLocationOnTheLocationScreenOpensTheQuickStartOnce() {
        // Below API 31 the privacy notice leads here; the host runs API 35, so the screen is started alone.
        val screen = Robolectric.buildActivity(LocationPermissionActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a tap's guard lets the first one through after 1 s
        screen.get().findViewById<View>(R.id.locationAuthorizeButton).performClick()
        val fine = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(fine.toList(), shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.toList())
        // The system's dialog covers the screen; the user grants; the answer comes back, then the screen resumes.
        shadowOf(screen.get().application).grantPermissions(*fine)
        screen.pause()
        screen.get().onRequestPermissionsResult(1, fine, intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.resume()
        // The screens it started (the system's permission dialog has no component here)
        val started = generateSequence { shadowOf(screen.get().application).nextStartedActivity }.mapNotNull { it.component }
        assertEquals(listOf(MainQuickStartActivity::class.java.name), started.map { it.className }.toList())
        assertTrue(screen.get().isFinishing)
    }
}
