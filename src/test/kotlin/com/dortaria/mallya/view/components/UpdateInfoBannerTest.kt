/*
 * Checks the update banner on Home under Robolectric, where the class comment says no remote check
 * ever succeeds. bannerOnHome may first replace the remote default of minimum_safe_version, then
 * sets up an installed state, starts the app and polls until the banner is shown. tapBannerThen
 * clicks the banner, reads the message of the newest AlertDialog and presses one of its buttons.
 * Each test then compares the banner text, the dialog message and the last intent recorded in
 * run.sentOut.
 */
package com.dortaria.mallya.view.components

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.onboarding.setUpInstall
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The Firebase back end is out of reach here, so every fetch fails and no check ever succeeds.
 * minimum_safe_version is set as a client of the SDK can: as its default.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateInfoBannerTest {

    /**
     * A fresh AppRun for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private val run = AppRun()

    /**
     * Polls [condition] every 200 ms of real time, letting the run idle between checks, for at
     * most 30 s. On timeout it returns quietly, so the caller's next assertion is what fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            run.idle(1)
        }
    }

    /** Starts the app on Home with [minimumSafeVersion] as the remote default, and waits for the banner. */
    private fun bannerOnHome(minimumSafeVersion: String?): UpdateInfoBanner {
        minimumSafeVersion?.let { version ->
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // Waiting for the app's own default first stops it from replacing the value set below.
            waitUntil { remoteConfig.getString("minimum_safe_version") == "0.0.0" } // the app's own default, set at its start
            remoteConfig.setDefaultsAsync(mapOf("minimum_safe_version" to version))
            // setDefaultsAsync completes later, so the new value is awaited before the app starts.
            waitUntil { remoteConfig.getString("minimum_safe_version") == version }
        }
        setUpInstall()
        run.start().waitFor(NavigationActivity::class.java)
        val banner = run.view<UpdateInfoBanner>(R.id.updateInfoViewHome)
        // The banner may appear only after start-up, so it is polled instead of read at once.
        waitUntil { banner.isShown }
        return banner
    }

    /** Taps the banner, then the dialog's [button]; returns the dialog's message. */
    private fun tapBannerThen(banner: UpdateInfoBanner, button: Int): String {
        banner.performClick()
        run.idle(1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(button).performClick()
        run.idle(1)
        return message
    }

    @Test
    fun withNoSuccessfulCheckForADayTheWarningShowsAndItsFaqOpensTheFaq() {
        val banner = bannerOnHome(null)
        run.picture(File("target/screens/issue8/update-warning.png"))
        val context = run.application
        assertEquals(context.getString(R.string.appUpdateBanner_warningMessage), banner.findViewById<TextView>(R.id.update_info_textview).text.toString())
        assertEquals(context.getString(R.string.appUpdateBanner_warningAlert_message), tapBannerThen(banner, AlertDialog.BUTTON_NEUTRAL))
        // Intent has no value equality, so both intents are compared through their toUri(0)
        // strings.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.faq_web_link))).toUri(0), run.sentOut.last().toUri(0))
    }

    @Test
    fun aMinimumSafeVersionAbove135AsksForTheUpdateFromTheStore() {
        // 1.4.0 lies above 1.3.5, the bound the test's name gives, so the banner takes its error
        // text instead of the warning.
        val banner = bannerOnHome("1.4.0")
        run.picture(File("target/screens/issue8/update-needed.png"))
        val context = run.application
        assertEquals(context.getString(R.string.appUpdateBanner_errorMessage), banner.findViewById<TextView>(R.id.update_info_textview).text.toString())
        assertEquals(context.getString(R.string.appUpdateBanner_errorAlert_message), tapBannerThen(banner, AlertDialog.BUTTON_POSITIVE))
        assertEquals("market://details?id=com.dortaria.mallya.prod", run.sentOut.last().dataString)
    }

    @Test
    fun withNoStoreAppTheUpdateButtonLeavesTheAppOnHome() {
        val banner = bannerOnHome("1.4.0")
        // With this flag set, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the store link cannot open. The assertion then requires the app
        // to stay on NavigationActivity with nothing recorded as sent.
        shadowOf(run.application).checkActivities(true) // no installed app handles the market link
        tapBannerThen(banner, AlertDialog.BUTTON_POSITIVE)
        assertTrue(run.activity is NavigationActivity && run.sentOut.isEmpty())
    }
}
