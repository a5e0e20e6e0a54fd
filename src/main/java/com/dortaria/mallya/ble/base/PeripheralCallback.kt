/*
 * Reports connection, disconnection with a numeric reason, and finished service discovery.
 */
package com.dortaria.mallya.ble.base

interface PeripheralCallback {
    fun onDeviceConnected(device: BleDevice)
    fun onDeviceDisconnected(deviceId: String, reason: Int)
    fun onServicesDiscovered(device: BleDevice)
}
