/*
 * Wraps a banner layout with two ways to react to missing Bluetooth access. One asks the system
 * for the scan and connect permissions, through either a fragment or an activity. The other shows
 * a reusable alert whose settings button calls LocationSettingsUtils.openAppDetailsSettings.
 * Permissions are requested only on Android S and newer; on older versions both request methods
 * return without doing anything. Showing and hiding the alert goes through openMessageDialog,
 * which toggles one shared dialog instance.
 */
package com.dortaria.mallya.view.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LocationSettingsUtils

class BluetoothPermissionBanner(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.bluetooth_permission_banner, this)
    }

    /**
     * Built once per view.
     */
    private val openAppDetailsDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(context.getString(R.string.common_bluetooth_permission_required))
        .setMessage(context.getString(R.string.app_bluetooth_right))
        .setPositiveButton(context.getString(R.string.locationServiceBanner_alertButtonSettings)) { _, _ ->
            LocationSettingsUtils.get().openAppDetailsSettings(context)
        }
        .setNeutralButton(context.getString(R.string.common_cancel)) { _, _ -> }
        .create()

    /**
     * Results come back through the fragment's permission callback with request code 1. The
     * location permission banner uses the same code, so a handler must check the permission names
     * to tell the two requests apart.
     */
    fun openPermissionDialog(display: Boolean, fragment: Fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fragment.requestPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ),
                1
            )
        }
    }

    /**
     * This is the activity version of the method above, with the same version check, permissions
     * and request code.
     */
    fun openPermissionDialog(display: Boolean, activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ),
                1
            )
        }
    }

    fun openMessageDialog(display: Boolean) {
        // Show and dismiss run only when the visible state must change, so repeated calls with the
        // same flag do nothing.
        if (display && !openAppDetailsDialog.isShowing) {
            openAppDetailsDialog.show()
        } else if (!display && openAppDetailsDialog.isShowing) {
            openAppDetailsDialog.dismiss()
        }
    }
}
