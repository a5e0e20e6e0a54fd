/*
 * Inflates a location permission banner and offers two paths. One requests ACCESS_FINE_LOCATION
 * from the system through a fragment or an activity. The other is a reusable alert whose settings
 * button calls LocationSettingsUtils.openAppDetailsSettings. Unlike the Bluetooth banner, these
 * requests carry no Android version check and run on every call. Showing and hiding the alert goes
 * through openMessageDialog, which acts on one shared dialog instance.
 */
package com.dortaria.mallya.view.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LocationSettingsUtils

class LocationPermissionBanner(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.location_permission_banner, this)
    }

    /**
     * The dialog is built once and reused.
     */
    private val openAppDetailsDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(context.getString(R.string.common_location_permission_required))
        .setMessage(context.getString(R.string.app_location_right))
        .setPositiveButton(context.getString(R.string.locationServiceBanner_alertButtonSettings)) { _, _ ->
            LocationSettingsUtils.get().openAppDetailsSettings(context)
        }
        .setNeutralButton(context.getString(R.string.common_cancel)) { _, _ -> }
        .create()

    /**
     * Request code 1 is shared with the Bluetooth banner, so the fragment's result callback has to
     * look at the permission names to know which request it is answering.
     */
    fun openPermissionDialog(display: Boolean, fragment: Fragment) {
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
            1
        )
    }

    /**
     * This is the same request made through the activity, with the same code and the single
     * permission.
     */
    fun openPermissionDialog(display: Boolean, activity: Activity) {
        activity.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
            1
        )
    }

    fun openMessageDialog(display: Boolean) {
        // Repeated calls with the same flag do nothing; a dismissed dialog shows again on the next show.
        if (display && !openAppDetailsDialog.isShowing) {
            openAppDetailsDialog.show()
        } else if (!display && openAppDetailsDialog.isShowing) {
            openAppDetailsDialog.dismiss()
        }
    }
}
