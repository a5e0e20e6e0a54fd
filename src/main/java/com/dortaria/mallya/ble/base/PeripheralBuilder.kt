/*
 * Turns a raw scanned device, its signal readings and its service data into a typed device, or
 * returns null.
 */
package com.dortaria.mallya.ble.base

import android.content.Context

interface PeripheralBuilder<T: BleDevice> {
    fun buildPeripheral(context: Context, hwDevice: Any, rssi: Int, txPower: Int, serviceData: Map<String, ByteArray>): T?
}
