/*
 * Extension helpers that install the debouncing listeners: views get 1000 ms by default or a given
 * interval, and preferences always get 1000 ms.
 */
package com.dortaria.mallya.view.utils

import android.view.View
import androidx.preference.Preference

fun View.setSafeClickListener(action: (View) -> Unit) {
    val safeClickListener = SafeClickListener(1000) {
        action(it)
    }
    setOnClickListener(safeClickListener)
}

fun View.setSafeClickListener(interval: Int, onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener(interval) {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

fun Preference.setSafeClickListener(onSafeClick: (Preference) -> (Boolean)) {
    val safeClickListener = PreferenceSafeClickListener(1000) {
        onSafeClick(it)
    }
    // Assigning the property replaces any earlier preference click listener.
    onPreferenceClickListener = safeClickListener
}
