package com.dortaria.mallya.view.help

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.utils.DortariaSharedPreferences
import com.dortaria.mallya.utils.MallyaApplication
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpTest {

    private val run = AppRun()

    private fun toHelpTab() {
        ApplicationRepository().run { updateCountryCode("ROM"); setTermsOfUseAccepted(); setIsQuickStartAtLaunch(false) }
        run.start().waitFor(NavigationActivity::class.java)
        run.click(R.id.helpTab)
    }

    /** Taps the row of the preference [key] in the list on screen. */
    private fun tap(key: String) {
        val list = run.view<RecyclerView>(androidx.preference.R.id.recycler_view)
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        list.scrollToPosition(position)
        run.idle(1)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        run.idle()
    }

    private fun back() {
        run.activity.onBackPressed()
        run.idle()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            run.idle()
        }
    }

    /** Neither SDK has a getter for its collection flag: these read the flags the SDKs store. */
    private fun analyticsEnabled() =
        run.application.getSharedPreferences("com.google.android.gms.measurement.prefs", 0).getBoolean("measurement_enabled", true)
    private fun crashlyticsEnabled() =
        run.application.getSharedPreferences("com.google.firebase.crashlytics", 0).getBoolean("firebase_crashlytics_collection_enabled", true)

    /** The next start of the app: a new application object on the same stored data. */
    private fun nextStart() = MallyaApplication().apply {
        ReflectionHelpers.callInstanceMethod<Any>(this, "attach", ClassParameter.from(Context::class.java, run.application.baseContext))
        onCreate()
    }

    @Test
    fun theTrackingSwitchStoresTheChoiceAppliesItAndTheNextStartReadsIt() {
        toHelpTab()
        tap("privacy")
        val privacy = run.waitFor(PrivacyActivity::class.java, 1)
        val fragment = privacy.supportFragmentManager.findFragmentById(R.id.privacyPreferenceFragment) as PrivacyPreferenceFragment
        val box = fragment.findPreference<CheckBoxPreference>("trakingEnabled")!!
        run.picture(File("target/screens/issue8/privacy.png"))
        assertFalse(box.isChecked)
        for (choice in listOf(true, false)) {
            tap("trakingEnabled")
            assertEquals(choice, box.isChecked)
            assertEquals(choice, ApplicationRepository().getApplication()!!.isTrakingEnabled)
            assertEquals(choice, DortariaSharedPreferences(run.application).tracking)
            assertEquals(choice, crashlyticsEnabled())
            waitUntil { analyticsEnabled() == choice }
            assertEquals(choice, analyticsEnabled())
            // Only switching it off asks for a restart
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(!choice, dialog?.isShowing == true)
        }
        run.picture(File("target/screens/issue8/privacy-restart.png"))
        assertEquals(privacy.getString(R.string.settings_privacy_tracking_restartAlert_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // Whatever the SDKs hold when the app stops, the next start applies the stored choice
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseAnalytics.getInstance(run.application).setAnalyticsCollectionEnabled(true)
        waitUntil { analyticsEnabled() }
        nextStart()
        waitUntil { !analyticsEnabled() }
        assertFalse(analyticsEnabled())
        assertFalse(crashlyticsEnabled())
    }

    @Test
    fun theHelpItemsOpenTheClipsPagesAndAppInformation() {
        toHelpTab()
        run.picture(File("target/screens/issue8/help.png"))
        val clips = mapOf("videoSwitchOnFirstTime" to R.raw.qs_switchon, "videoCalibrationAfterError" to R.raw.help_calibration,
            "videoAssemblePen" to R.raw.help_assemble, "videoPairing" to R.raw.help_pairing, "videoFactoryreset" to R.raw.help_factoryreset)
        for ((key, clip) in clips) {
            tap(key)
            val player = run.waitFor(VideoPlayerActivity::class.java, 1)
            val videoView = player.findViewById<VideoView>(R.id.videoView)
            assertEquals("android.resource://com.dortaria.mallya/$clip", shadowOf(videoView).videoURIString)
            val mediaPlayer = MediaPlayer.create(player, Uri.parse(shadowOf(videoView).videoURIString))
            shadowOf(videoView).onPreparedListener.onPrepared(mediaPlayer)
            assertTrue(mediaPlayer.isPlaying && mediaPlayer.isLooping)
            mediaPlayer.release()
            back()
        }

        tap("readIfu")
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(run.application.getString(R.string.ifu_web_link))).toUri(0), run.sentOut.last().toUri(0))

        tap("playQuickStart")
        assertTrue(run.waitFor(MainQuickStartActivity::class.java, 1).intent.getBooleanExtra("isComeFromNavigationActivity", false))
        back()

        tap("termsOfUse")
        val terms = run.waitFor(TermsActivity::class.java, 1)
        assertTrue(terms.intent.getBooleanExtra("termsOfUseFromSettings", false))
        assertTrue(run.view<android.view.View>(R.id.closeButton).isShown && !run.view<android.view.View>(R.id.acceptTermsButton).isShown)
        run.click(R.id.closeButton)

        tap("privacy")
        run.waitFor(PrivacyActivity::class.java, 1)
        back()

        tap("copyright")
        val copyright = run.waitFor(CopyrightActivity::class.java, 1)
        assertEquals(copyright.getString(R.string.copyright_link) + copyright.getString(R.string.config_assetsCopyrightFile),
            shadowOf(run.view<WebView>(R.id.copyrightWebView)).lastLoadedUrl)
        run.picture(File("target/screens/issue8/copyright.png"))
        back()

        tap("about")
        run.waitFor(AboutAppActivity::class.java, 1)
        run.picture(File("target/screens/issue8/about.png"))
        assertEquals(run.application.getString(R.string.settings_about_version_content, "1.3.5"), run.view<TextView>(R.id.app_version_number).text.toString())
        assertEquals("ROM", run.view<TextView>(R.id.countryCode).text.toString())
        assertEquals("2022-08", run.view<TextView>(R.id.appVersionDate).text.toString())
    }
}
