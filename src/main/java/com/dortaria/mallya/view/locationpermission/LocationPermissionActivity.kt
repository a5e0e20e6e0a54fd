package com.dortaria.mallya.view.locationpermission

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LocationSettingsUtils
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.locationpermission.LocationPermissionViewModel

/**
 * Entry screen for the location permission step. Every path out of it opens quick start, whether
 * the permission is granted, denied or skipped.
 */
class LocationPermissionActivity : DortariaActivity<LocationPermissionViewModel>() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_locationpermission)

        // Authorize button
        val authorizeButton = findViewById<Button>(R.id.locationAuthorizeButton)
        authorizeButton.setSafeClickListener(::onAuthorizeButtonTouch)

        // Skip button
        val skipButton = findViewById<Button>(R.id.locationSkipButton)
        skipButton.setSafeClickListener(::onSkipButtonTouch)
    }

    public override fun onResume() {
        super.onResume()

        // Check if permission is needed
        if (!isFinishing && LocationSettingsUtils.get().isLocationAuthorized(this)) {
            // This also runs on first display and after returning from system settings. If the
            // permission is already granted, the user goes straight on without seeing the screen.
            // After the permission dialog's answer the screen has already opened quick start and
            // is finishing, so it does not open it again.
            launchQuickStart()
        }
    }

    // Request authorization
    internal fun onAuthorizeButtonTouch(view: View) {

        // Check if permission is needed
        if (LocationSettingsUtils.get().isLocationAuthorized(this)) {
            launchQuickStart()
        } else {
            // Request
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    // Skip button
    internal fun onSkipButtonTouch(view: View) {
        launchQuickStart()
    }

    // Launch quick start
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Quick start opens whatever the outcome. The request code and grant results are not read
        // here.
        launchQuickStart()
    }

    private fun launchQuickStart() {
        val quickStartIntent = Intent(this, MainQuickStartActivity::class.java)
        startActivity(quickStartIntent)
        finish()
    }
}
