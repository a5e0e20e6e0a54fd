/*
 * Inflates a location settings banner and owns one alert asking the user to turn location on. Its
 * settings button calls LocationSettingsUtils.requestLocationActivation with this view's context,
 * and cancel only closes it.
 */
package com.dortaria.mallya.view.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LocationSettingsUtils

class LocationBanner(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.location_settings_banner, this)
    }

    /**
     * The dialog is created once and reused across calls.
     */
    private val openSettingsDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(context.getString(R.string.common_location_required))
        .setMessage(context.getString(R.string.locationServiceBanner_alertMessage))
        .setPositiveButton(context.getString(R.string.locationServiceBanner_alertButtonSettings)) { _, _ ->
            LocationSettingsUtils.get().requestLocationActivation(context)
        }
        .setNeutralButton(context.getString(R.string.common_cancel)) { _, _ -> }
        .create()

    /**
     * Shows the dialog when display is true and hides it when false, acting only if the visible
     * state would change, so calling it again with the same flag does nothing.
     */
    fun openSettingsDialog(display: Boolean) {
        if (display && !openSettingsDialog.isShowing) {
            openSettingsDialog.show()
        } else if (!display && openSettingsDialog.isShowing) {
            openSettingsDialog.dismiss()
        }
    }
}
