/*
 * Reports Bluetooth adapter state and permissions. registerCallback installs a broadcast receiver
 * for adapter state changes and reduces them to a boolean: true only once the adapter is fully on,
 * false while it is off or switching. The receiver is returned, and unregistering it is left to
 * the caller. isBleEnabled and hasBluetoothPermission are one-shot checks, and get() in the
 * companion hands out one shared instance.
 */
package com.dortaria.mallya.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

open class BluetoothStateUtils {

    fun registerCallback(context: Context, callback: (Boolean) -> Unit): BroadcastReceiver {
        val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                // A null intent throws here; actions other than ACTION_STATE_CHANGED are ignored.
                when (intent!!.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {

                            // A missing extra reads as ERROR, which, like any unlisted value,
                            // triggers no callback.
                            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                                BluetoothAdapter.STATE_OFF,
                                BluetoothAdapter.STATE_TURNING_OFF,
                                BluetoothAdapter.STATE_TURNING_ON -> {
                                    callback(false)
                                }

                                BluetoothAdapter.STATE_ON -> {
                                    callback(true)
                                }
                            }
                    }
                }
            }
        }

        val filterBtStatus = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The callback fires only on later changes, not for the current state, so callers need
        // isBleEnabled for the starting value.
        context.registerReceiver(broadcastReceiver, filterBtStatus)

        return broadcastReceiver
    }

    open fun isBleEnabled(context: Context): Boolean {
        // Yields false when the Bluetooth service or its adapter is unavailable, as on devices
        // without Bluetooth.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        return adapter != null && adapter.isEnabled
    }

    /**
     * Below Android 12 (API 31) the scan and connect runtime permissions don't exist, so this is
     * true; from Android 12 on, both must be granted.
     */
    fun hasBluetoothPermission(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)

    companion object {
        private var sInstance: BluetoothStateUtils? = null

        // BluetoothStateUtils is a singleton
        fun get(): BluetoothStateUtils {
            // Created on the first call and reused on every later one.
            if (sInstance == null) {
                sInstance = BluetoothStateUtils()
            }
            return sInstance!!
        }
    }

}
