package com.dortaria.mallya.ble.util

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.dortaria.mallya.utils.BluetoothStateUtils
import com.dortaria.mallya.viewmodel.utils.BluetoothStateLiveData

/**
 * Tells the controller when scanning becomes possible (Bluetooth on and its permissions granted)
 * and when it stops being possible.
 */
class AutoPairingScanLauncher(private val context: Context, private val lifecycleOwner: LifecycleOwner) {

    /**
     * onUnavailable receives the lock flag for the stopped scan: false, so the scan resumes when
     * Bluetooth comes back on.
     */
    fun register(onAvailable: () -> Unit, onUnavailable: (Boolean) -> Unit) {
        BluetoothStateLiveData[context].observe(lifecycleOwner) {
            if (isScanAvailable()) onAvailable() else onUnavailable(false)
        }
    }

    fun isScanAvailable(): Boolean {
        return BluetoothStateUtils.get().isBleEnabled(context) && BluetoothStateUtils.get().hasBluetoothPermission(context)
    }
}
