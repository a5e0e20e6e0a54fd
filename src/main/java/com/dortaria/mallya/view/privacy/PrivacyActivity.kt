/*
 * Shows the privacy text in a WebView and then either moves on through onboarding or simply
 * closes. The "privacyFromSettings" extra picks the mode: when true, the confirm button is hidden
 * and a close button is shown instead, so the only way out is onClickOnCloseButton.
 */
package com.dortaria.mallya.view.privacy

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.webkit.WebView

import com.dortaria.mallya.R
import com.dortaria.mallya.view.locationpermission.LocationPermissionActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.utils.setSafeClickListener

class PrivacyActivity : Activity() {

    private var privacyFromSettings: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        privacyFromSettings = intent.getBooleanExtra("privacyFromSettings", false)

        if (privacyFromSettings) {
            findViewById<Button>(R.id.validatePrivacyButton).visibility = View.GONE
            findViewById<Button>(R.id.closePrivacyButton).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.validatePrivacyButton).setSafeClickListener(action = this::onClickOnConfirmPrivacyButton)
        findViewById<Button>(R.id.closePrivacyButton).setSafeClickListener(this::onClickOnCloseButton)

        findViewById<WebView>(R.id.privacyWebView).apply {
            // The URL is the privacy_link string followed directly by the file name string, with
            // nothing inserted between them.
            loadUrl(resources.getString(R.string.privacy_link) + getString(R.string.config_assetsPrivacyFile))
        }
    }

    internal fun onClickOnConfirmPrivacyButton(view: View) {
        // API 31 and above skip the location permission screen and go straight to the quick start.
        if (Build.VERSION.SDK_INT < 31) {
            val intent = Intent(view.context, LocationPermissionActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, MainQuickStartActivity::class.java)
            startActivity(intent)
        }
        // Finishing takes this screen off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    internal fun onClickOnCloseButton(view: View) {
        finish()
    }

}
