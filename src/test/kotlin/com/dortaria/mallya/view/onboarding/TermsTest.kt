/*
 * Drives the terms-of-use screen under Robolectric and checks three paths. Accepting stores the
 * current version as accepted and moves on to the privacy notice. Rejecting only shows an
 * information dialog. Opened from Help, the screen can only be closed. Each check looks at the
 * stored versions, the dialog text, the buttons' visibility and the activity reached.
 */
package com.dortaria.mallya.view.onboarding

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.privacy.PrivacyActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J3: accept the terms of use.
@RunWith(RobolectricTestRunner::class)
class TermsTest {

    /**
     * Shared start for the first two tests: chooseMarket runs before AppRun starts, and the run is
     * handed back after waiting for TermsActivity.
     */
    private fun terms(): AppRun {
        chooseMarket()
        return AppRun().start().also { it.waitFor(TermsActivity::class.java, 4) }
    }

    @Test
    fun acceptingTheTermsStoresThemAndOpensThePrivacyNotice() {
        val run = terms()
        assertEquals("file:///android_asset/terms.html", shadowOf(run.view<WebView>(R.id.termsWebView)).lastLoadedUrl)
        // The positive answer to the dialog raised by the accept button stores the acceptance, so
        // the stored accepted version must then equal the current terms version.
        run.click(R.id.acceptTermsButton).answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(stored.lastTermsOfUseVersion, stored.lastTermsOfUseAcceptedVersion)
        assertTrue(run.activity is PrivacyActivity)
    }

    @Test
    fun rejectingOnlyShowsAnInformationDialog() {
        val run = terms().click(R.id.rejectTermsButton)
        assertEquals(run.activity.getString(R.string.termsOfUse_reject_alertMessage),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        run.answer(DialogInterface.BUTTON_NEUTRAL)
        // The neutral answer only dismisses the dialog: the accepted version still differs from
        // the current one and the run stays on TermsActivity.
        assertNotEquals(stored.lastTermsOfUseVersion, stored.lastTermsOfUseAcceptedVersion)
        assertTrue(run.activity is TermsActivity)
    }

    @Test
    fun openedFromHelpTheTermsOnlyClose() {
        setUpInstall("1")
        val run = AppRun().start()
        run.waitFor(NavigationActivity::class.java, 4)
        run.tapHelpItem("termsOfUse")
        assertTrue(run.activity is TermsActivity)
        // Opened from Help, accept and reject are GONE and only the close button is VISIBLE,
        // checked in the order of the three ids.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.acceptTermsButton, R.id.rejectTermsButton, R.id.closeButton).map { run.view<View>(it).visibility })
        run.click(R.id.closeButton)
        assertTrue(run.activity is NavigationActivity)
    }
}
