/*
 * Receives each device of type T found during a scan.
 */
package com.dortaria.mallya.ble.base

interface PeripheralScanCallback<T: BleDevice> {
    fun onDeviceDiscovered(device: T)
}
