/*
 * Exposes the Bluetooth on/off state as a shared LiveData: becoming active pushes the current
 * state and registers a receiver that forwards each change, and becoming inactive unregisters it,
 * so the receiver lives only while observers exist.
 */
package com.dortaria.mallya.viewmodel.utils

import android.content.BroadcastReceiver
import android.content.Context

import androidx.lifecycle.LiveData

import com.dortaria.mallya.utils.BluetoothStateUtils
import com.dortaria.mallya.utils.LocationSettingsUtils

open class BluetoothStateLiveData private constructor(context: Context) : LiveData<Boolean>() {

    private val applicationContext: Context = context.applicationContext
    private var bluetoothStateBroadcastReceiver: BroadcastReceiver? = null

    override fun onActive() {
        // Publishing the current value first means a new observer sees the state before any
        // broadcast arrives.
        onBluetoothStateChange(
            BluetoothStateUtils.get().isBleEnabled(
                this.applicationContext
            )
        )
        bluetoothStateBroadcastReceiver = BluetoothStateUtils.get().registerCallback(
            this.applicationContext
        ) {
            this.onBluetoothStateChange(it)
        }
    }

    override fun onInactive() {
        applicationContext.unregisterReceiver(bluetoothStateBroadcastReceiver)
    }

    internal fun onBluetoothStateChange(isEnabled: Boolean) {
        value = isEnabled
    }

    companion object {

        private var sInstance: BluetoothStateLiveData? = null

        /**
         * Returns one process-wide instance; a context passed after the first call is ignored.
         */
        operator fun get(context: Context): BluetoothStateLiveData {
            sInstance = if (sInstance != null) sInstance else BluetoothStateLiveData(context)
            return sInstance!!
        }

    }
}
