/*
 * Shows the terms of use from an asset URL in a WebView, with accept and reject buttons, or only a
 * close button when the termsOfUseFromSettings extra is true. Accepting asks for confirmation
 * first; confirming stores acceptance through the view model, then opens navigation or privacy
 * depending on quickstart skip, and finishes. Rejecting only shows an informational dialog and the
 * user stays here.
 */
package com.dortaria.mallya.view.termsofuse

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.privacy.PrivacyActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.termsofuse.TermsActivityViewModel

class TermsActivity : DortariaActivity<TermsActivityViewModel>() {

    private var termsOfUseFromSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        // The extra defaults to false, so a launch without it shows accept and reject.
        termsOfUseFromSettings = this.intent.getBooleanExtra("termsOfUseFromSettings", false)
        if(termsOfUseFromSettings) {
            findViewById<Button>(R.id.acceptTermsButton).visibility = View.GONE
            findViewById<Button>(R.id.rejectTermsButton).visibility = View.GONE
            findViewById<Button>(R.id.closeButton).visibility = View.VISIBLE
        }

        // Listeners are set even on hidden buttons; repeat taps within 1000 ms are ignored.
        findViewById<Button>(R.id.acceptTermsButton).setSafeClickListener { onClickOnAcceptTermsButton(it) }
        findViewById<Button>(R.id.rejectTermsButton).setSafeClickListener { onClickOnRejectTermsButton(it) }
        findViewById<Button>(R.id.closeButton).setSafeClickListener { onClickOnCloseButton(it)}

        // The URL is the two string resources joined with nothing between them.
        val termsUrl = getString(R.string.assets_uri_link) + getString(R.string.config_assetsTermsFile)
        findViewById<WebView>(R.id.termsWebView).loadUrl(termsUrl)
    }

    fun onClickOnCloseButton(view: View) {
        finish()
    }

    fun onClickOnAcceptTermsButton(view: View) {
        // Only a click from the accept button itself opens the dialog; any other view does
        // nothing.
        if (view.id == findViewById<Button>(R.id.acceptTermsButton).id) {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.termsOfUse_accept_alertTitle)
                .setMessage(R.string.termsOfUse_accept_alertMessage)
                .setPositiveButton(R.string.common_ok) { dialog, which ->
                    viewModel.acceptTermsOfUseVersion()
                    // Acceptance is saved before this check runs.
                    val intent = if (viewModel.isQuickstartSkip())
                        Intent(applicationContext, NavigationActivity::class.java)
                    else
                        Intent(applicationContext, PrivacyActivity::class.java)
                    // No task flags are set, so the new screen goes on top of whatever back stack
                    // led here.
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton(R.string.common_cancel) { dialog, which -> }
                .show()
        }
    }

    fun onClickOnRejectTermsButton(view: View) {
        // The OK button only dismisses: nothing is saved and the screen stays open.
        AlertDialog.Builder(view.context, R.style.AlertDialogTheme)
            .setTitle(R.string.termsOfUse_reject_alertTitle)
            .setMessage(R.string.termsOfUse_reject_alertMessage)
            .setNeutralButton(R.string.common_ok) { dialog, which -> }
            .show()
    }
}
