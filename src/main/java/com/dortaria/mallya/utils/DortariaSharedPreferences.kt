/*
 * Persists the tracking preference in a private SharedPreferences file. The file is read again on
 * every get, and tracking defaults to true until a value is stored.
 */
package com.dortaria.mallya.utils

import android.content.Context

class DortariaSharedPreferences(private val context: Context) {

    private val sharedPreferencesFile = "com.dortaria.mallya.preferences"

    private val trackingProperty = "com.dortaria.mallya.preferences.trackingEnabled"

    var tracking: Boolean
        get() = context.getSharedPreferences(
                sharedPreferencesFile,
                Context.MODE_PRIVATE
        ).getBoolean(trackingProperty, true)
        set(value) = context.getSharedPreferences(
                    sharedPreferencesFile,
                    Context.MODE_PRIVATE
        ).edit().run{
            putBoolean(trackingProperty, value)
            // apply makes the new value visible at once in memory and writes it to disk in the
            // background.
            apply()
        }
}
