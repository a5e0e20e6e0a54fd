/*
 * Shows a splash layout with the app version and, after a fixed delay, opens the next screen based
 * on state read through the view model. onStart posts the routing runnable on a Handler, and
 * onStop and onDestroy remove it, so the delay starts over each time the screen returns to the
 * foreground. The chosen screen starts as a fresh task and the splash finishes itself.
 */
package com.dortaria.mallya.view.splashscreen

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.marketselection.MarketSelectionActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import com.dortaria.mallya.viewmodel.splash.SplashActivityViewModel

class SplashActivity: DortariaActivity<SplashActivityViewModel>() {

    /**
     * Delay in milliseconds: routing runs 3 seconds after each onStart.
     */
    private val splashDelay: Long = 3_000

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * runnable runs on the UI thread.
     */
    private val delayHandler = Handler()

    // Routes to the first screen the user still has to go through once the splash delay has elapsed
    private val runnable = Runnable {
        // If finish was already called, no other screen is started.
        if (!isFinishing) {
            val intent: Intent
            // Checks run in this order: no country code opens market selection; terms not accepted
            // opens terms; quickstart not skipped opens quickstart; a device that is not
            // associated opens pen selection with its uniqueId; otherwise navigation.
            if(viewModel.countryCodeIsNull()){
                intent = Intent(applicationContext, MarketSelectionActivity::class.java)
            } else {
                if (viewModel.isTermsOfUseAreAccepted()){
                    if(viewModel.isQuickstartSkip()) {
                        val notAssociatedDevice = viewModel.getNotAssociatedDevice()
                        if (notAssociatedDevice != null){
                            intent = Intent(applicationContext, PenSelectionActivity::class.java)
                            intent.putExtra("deviceId", notAssociatedDevice.uniqueId)
                        } else {
                            intent = Intent(applicationContext, NavigationActivity::class.java)
                        }
                    } else {
                        intent = Intent(applicationContext, MainQuickStartActivity::class.java)
                    }
                }
                else{
                    intent = Intent(applicationContext, TermsActivity::class.java)
                }
            }

            // CLEAR_TASK with NEW_TASK empties the existing task, so back cannot return to the
            // splash.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        this.findViewById<TextView>(R.id.appVersion).text  = getString(R.string.common_version, getVersionName())

    }

    override fun onStart() {
        super.onStart()
        delayHandler.postDelayed(runnable, splashDelay)
    }

    override fun onStop() {
        // Home stops the screen without finishing it: routing waits until onStart posts it again.
        delayHandler.removeCallbacks(runnable)
        super.onStop()
    }


    override fun onDestroy() {
        // Drops a pending post so the runnable cannot run after destruction.
        delayHandler.removeCallbacks(runnable)
        super.onDestroy()
    }

    private fun getVersionName(): String {
        val manager = packageManager
        val info: PackageInfo = manager.getPackageInfo(
            packageName, 0
        )
        // Filled into the common_version string shown at the bottom of onCreate.
        return info.versionName
    }

}
