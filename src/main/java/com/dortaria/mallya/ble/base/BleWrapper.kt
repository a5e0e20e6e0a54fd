/*
 * Abstracts the link to one peripheral, whose native handle has type T. BleService passes resolved
 * characteristics to the read, write and notify methods, and GATT events come back through the
 * BleWrapperCallback given to connect.
 */
package com.dortaria.mallya.ble.base

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

interface BleWrapper<T> {

    fun connect(
        context: Context,
        callback: BleWrapperCallback,
        firstPairing: Boolean
    )

    fun deviceAddress(): String
    fun disconnect()
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean
    /**
     * indicate defaults to true. BleService.setIndication relies on that default, and
     * BleService.setNotifying passes false.
     */
    fun setNotifying(enabled: Boolean, characteristic: BluetoothGattCharacteristic, indicate: Boolean = true)
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray)
    fun discoverServices(): Boolean
    fun release()

    var context: Context?
    val hwDevice: T
    var wrapperCallback: BleWrapperCallback?
}
