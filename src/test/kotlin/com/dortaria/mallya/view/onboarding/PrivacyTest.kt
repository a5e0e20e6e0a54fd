package com.dortaria.mallya.view.onboarding

import android.content.DialogInterface
import android.webkit.WebView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.privacy.PrivacyActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
}
