/*
 * Exercises the Help tab's items and its tracking switch. atHome stores an installed state and
 * starts the app on NavigationActivity. Each item is opened with tapHelpItem and awaited as its
 * activity, checked, then left with back(). The tracking test reads the collection flags Analytics
 * and Crashlytics keep in their own shared preferences. nextStart imitates the next launch with a
 * new MallyaApplication on the same base context, and so on the same stored data.
 */
package com.dortaria.mallya.view.help

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.preference.CheckBoxPreference
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.utils.DortariaSharedPreferences
import com.dortaria.mallya.utils.MallyaApplication
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.onboarding.dialog
import com.dortaria.mallya.view.onboarding.setUpInstall
import com.dortaria.mallya.view.onboarding.stored
import com.dortaria.mallya.view.onboarding.tapHelpItem
import com.dortaria.mallya.view.videoplayer.VideoPlayerActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

// J20 the Help tab's items (terms and quick start: TermsTest, QuickStartTest); J21 the tracking switch.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpTest {

    private val run = AppRun()

    private fun atHome() {
        setUpInstall()
        run.start().waitFor(NavigationActivity::class.java)
    }

    private fun back() {
        // Idling after the back press lets the previous activity return before the next item is
        // tapped.
        run.activity.onBackPressed()
        run.idle(1)
    }

    @Test
    fun theHelpItemsOpenTheClipsTheInstructionsAndTheAppPages() {
        atHome()
        // Each Help item key mapped to the raw clip its player must load.
        val clips = mapOf("videoSwitchOnFirstTime" to R.raw.qs_switchon, "videoCalibrationAfterError" to R.raw.help_calibration,
            "videoAssemblePen" to R.raw.help_assemble, "videoPairing" to R.raw.help_pairing, "videoFactoryreset" to R.raw.help_factoryreset)
        for ((key, clip) in clips) {
            val videoView = run.tapHelpItem(key).waitFor(VideoPlayerActivity::class.java, 1).findViewById<VideoView>(R.id.videoView)
            assertEquals("android.resource://${run.application.packageName}/$clip", shadowOf(videoView).videoURIString)
            // The host's player for that clip: once prepared, the clip plays in a loop
            val player = MediaPlayer.create(run.application, Uri.parse(shadowOf(videoView).videoURIString))
            shadowOf(videoView).onPreparedListener.onPrepared(player)
            assertTrue(player.isPlaying && player.isLooping)
            // Released so the players created in the loop are not left open.
            player.release()
            back()
        }

        run.tapHelpItem("readIfu")
        // Intents are compared through toUri(0), as Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(run.application.getString(R.string.ifu_web_link))).toUri(0), run.sentOut.last().toUri(0))

        // The privacy settings' policy item shows the notice with only Close
        val settings = run.tapHelpItem("privacy").waitFor(PrivacyActivity::class.java, 1)
        (settings.supportFragmentManager.findFragmentById(R.id.privacyPreferenceFragment) as PrivacyPreferenceFragment).listView.getChildAt(0).performClick()
        // This is the PrivacyActivity of view.privacy, a different class from the settings
        // PrivacyActivity of this package awaited above.
        run.idle(1).waitFor(com.dortaria.mallya.view.privacy.PrivacyActivity::class.java, 1)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.validatePrivacyButton, R.id.closePrivacyButton).map { run.view<View>(it).visibility })
        run.click(R.id.closePrivacyButton).idle(1)
        // Identity with the settings activity shows Close only finished the notice.
        assertTrue(run.activity === settings)
        back()

        run.tapHelpItem("copyright").waitFor(CopyrightActivity::class.java, 1)
        assertEquals(run.application.getString(R.string.copyright_link) + run.application.getString(R.string.config_assetsCopyrightFile),
            shadowOf(run.view<WebView>(R.id.copyrightWebView)).lastLoadedUrl)
        back()

        run.tapHelpItem("about").waitFor(AboutAppActivity::class.java, 1)
        run.picture(File("target/screens/issue8/about.png"))
        // The version, country code and date expected on the about screen for this set-up.
        assertEquals(run.application.getString(R.string.settings_about_version_content, "1.3.5"), run.view<TextView>(R.id.app_version_number).text.toString())
        assertEquals("NLD", run.view<TextView>(R.id.countryCode).text.toString())
        assertEquals("2022-08", run.view<TextView>(R.id.appVersionDate).text.toString())
    }

    /**
     * The same polling as elsewhere, capped at 20 s of real time. A timeout leaves the failure to
     * the following assertion.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            run.idle(1)
        }
    }

    /** Neither SDK has a getter for its collection flag: these read the flags the SDKs store. */
    private fun analyticsEnabled() =
        run.application.getSharedPreferences("com.google.android.gms.measurement.prefs", 0).getBoolean("measurement_enabled", true)
    private fun crashlyticsEnabled() =
        run.application.getSharedPreferences("com.google.firebase.crashlytics", 0).getBoolean("firebase_crashlytics_collection_enabled", true)

    /** The next start of the app: a new application object on the same stored data. */
    private fun nextStart() = MallyaApplication().apply {
        // Application.attach is hidden, so it is called by reflection to give the new object the
        // run's base context. onCreate then reruns the start-up code against the data already
        // stored.
        ReflectionHelpers.callInstanceMethod<Any>(this, "attach", ClassParameter.from(Context::class.java, run.application.baseContext))
        onCreate()
    }

    @Test
    fun theTrackingSwitchStoresTheChoiceAppliesItAndTheNextStartReadsIt() {
        atHome()
        val privacy = run.tapHelpItem("privacy").waitFor(PrivacyActivity::class.java, 1)
        val fragment = privacy.supportFragmentManager.findFragmentById(R.id.privacyPreferenceFragment) as PrivacyPreferenceFragment
        val box = fragment.findPreference<CheckBoxPreference>("trakingEnabled")!!
        run.picture(File("target/screens/issue8/privacy.png"))
        // Tracking starts unchecked after set-up.
        assertFalse(box.isChecked)
        for (choice in listOf(true, false)) {
            // Row 1 of the preference list is clicked on each round, switching the box on and then
            // off again.
            fragment.listView.getChildAt(1).performClick()
            run.idle(1)
            assertEquals(choice, box.isChecked)
            assertEquals(choice, stored.isTrakingEnabled)
            assertEquals(choice, DortariaSharedPreferences(run.application).tracking)
            // The Crashlytics flag is read at once. The Analytics flag is stored asynchronously,
            // so it is polled first.
            assertEquals(choice, crashlyticsEnabled())
            waitUntil { analyticsEnabled() == choice }
            assertEquals(choice, analyticsEnabled())
            // Only switching it off asks for a restart
            assertEquals(!choice, ShadowDialog.getLatestDialog()?.isShowing == true)
        }
        // `dialog` is the onboarding helper's newest dialog, here the restart alert left by
        // switching off.
        assertEquals(run.application.getString(R.string.settings_privacy_tracking_restartAlert_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Whatever the SDKs hold when the app stops, the next start applies the stored choice
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseAnalytics.getInstance(run.application).setAnalyticsCollectionEnabled(true)
        waitUntil { analyticsEnabled() }
        nextStart()
        // The Analytics flag is written asynchronously, so the start's effect is awaited before
        // both flags are asserted off.
        waitUntil { !analyticsEnabled() }
        assertFalse(analyticsEnabled())
        assertFalse(crashlyticsEnabled())
    }
}
