/*
 * Wraps a preference click handler so that any click within defaultInterval milliseconds of the
 * last accepted one returns false without calling it; the time is taken from the elapsedRealtime
 * clock.
 */
package com.dortaria.mallya.view.utils

import android.os.SystemClock
import androidx.preference.Preference

class PreferenceSafeClickListener( private val defaultInterval: Int, private val onSafeClick: (Preference) -> (Boolean) ): Preference.OnPreferenceClickListener {

    private var lastTimeClicked: Long = 0

    override fun onPreferenceClick(preference: Preference): Boolean {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < this.defaultInterval) {
            return false
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        return onSafeClick(preference)
    }
}
