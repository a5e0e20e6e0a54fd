/*
 * Receives the wrapper's GATT events. Read and change events carry both the service and
 * characteristic UUIDs as strings, enough to pick the matching BleService.
 */
package com.dortaria.mallya.ble.base

import android.bluetooth.BluetoothGattService

interface BleWrapperCallback {

    fun onConnectionStateChange(status: Int, newState: Int)
    fun onServicesDiscovered(services: List<BluetoothGattService>, status: Int)
    fun onCharacteristicRead(serviceUUID: String, characteristicUUID: String, data: ByteArray)
    fun onCharacteristicChanged(serviceUUID: String, characteristicUUID: String, data: ByteArray)
}
