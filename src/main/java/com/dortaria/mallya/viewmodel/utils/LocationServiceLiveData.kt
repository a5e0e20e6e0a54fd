/*
 * Mirrors whether location services are enabled as a shared LiveData, reading the current setting
 * on activation and following change broadcasts until the last observer leaves.
 */
package com.dortaria.mallya.viewmodel.utils

import android.content.BroadcastReceiver
import android.content.Context

import androidx.lifecycle.LiveData

import com.dortaria.mallya.utils.LocationSettingsUtils

open class LocationServiceLiveData private constructor(context: Context) : LiveData<Boolean>() {

    /**
     * The application context is kept so the shared instance never holds on to an activity.
     */
    private val applicationContext: Context = context.applicationContext
    private var locChangeBroadcastReceiver: BroadcastReceiver? = null

    override fun onActive() {
        onLocationModeChange(
                LocationSettingsUtils.get().isLocationEnabled(this.applicationContext)
        )
        // The reference is kept so onInactive can unregister this exact receiver.
        locChangeBroadcastReceiver = LocationSettingsUtils.get().registerLocationModeChanges(
                this.applicationContext
        ) {
            this.onLocationModeChange(it)
        }
    }

    override fun onInactive() {
        applicationContext.unregisterReceiver(locChangeBroadcastReceiver)
    }

    internal fun onLocationModeChange(isEnabled: Boolean) {
        value = isEnabled
    }

    companion object {

        private var sInstance: LocationServiceLiveData? = null

        /**
         * The first caller's context builds the instance; later calls return that same instance
         * unchanged.
         */
        operator fun get(context: Context): LocationServiceLiveData {
            sInstance = if (sInstance != null) sInstance else LocationServiceLiveData(context)
            return sInstance!!
        }

    }
}
