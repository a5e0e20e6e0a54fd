/*
 * Told with true or false when the Bluetooth adapter's enabled state changes.
 */
package com.dortaria.mallya.ble.base

interface BluetoothStateCallback {
    fun bleStateChange(enabled: Boolean)
}
