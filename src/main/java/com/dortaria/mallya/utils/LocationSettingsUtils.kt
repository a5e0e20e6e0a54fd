/*
 * Checks location permissions and whether system location is on, opens the matching system
 * settings screens, and reports changes to the location mode through a broadcast receiver. Callers
 * obtain the shared instance through get(). registerLocationModeChanges reuses isLocationEnabled,
 * so both always report the same location state.
 */
package com.dortaria.mallya.utils

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.dortaria.mallya.BuildConfig

open class LocationSettingsUtils {
    companion object {
        private var sInstance: LocationSettingsUtils? = null
        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun get(): LocationSettingsUtils {
            sInstance =
                if (LocationSettingsUtils.sInstance == null) LocationSettingsUtils() else LocationSettingsUtils.sInstance
            return LocationSettingsUtils.sInstance!!
        }
    }

    fun isLocationAuthorized(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun isBackgroundLocationAuthorized(context: Context): Boolean {

        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This is open, and the receiver built in registerLocationModeChanges calls it, so an override
     * also changes what that callback reports.
     */
    open fun isLocationEnabled(context: Context): Boolean {

        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return LocationManagerCompat.isLocationEnabled(locationManager)

    }

    fun openAppDetailsSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI sends the settings screen straight to this application's own details
        // page.
        intent.data = Uri.parse("package:${BuildConfig.APPLICATION_ID}")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    fun requestLocationActivation(context: Context) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    /**
     * Each location-mode broadcast makes the callback run again with the fresh enabled state, so
     * it reports the new state rather than the change itself.
     */
    fun registerLocationModeChanges(context: Context, callback: (Boolean) -> Unit): BroadcastReceiver {
        val receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The system passes the receiving context here, and the non-null assertion relies
                // on that.
                callback(isLocationEnabled(context!!))
            }
        }

        val intentFilter = IntentFilter(LocationManager.MODE_CHANGED_ACTION)
        context.registerReceiver(receiver, intentFilter)
        // The receiver is returned so the caller can unregister it later, because this class keeps
        // no reference to it.
        return receiver
    }
}
