/*
 * Test helpers that run an EasylogPeripheral over a recording wrapper instead of a radio.
 * connectedPen builds the pen with the app's builder and calls connect, which must reach the
 * wrapper's connect so the callback gets stored. It then feeds fake GATT services into that
 * callback as a discovery result. After that, every characteristic write the pen makes is appended
 * to writes, where a test can inspect it.
 */
package com.dortaria.mallya.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.dortaria.mallya.ble.base.BleDevice
import com.dortaria.mallya.ble.base.BleWrapper
import com.dortaria.mallya.ble.base.BleWrapperCallback
import com.dortaria.mallya.ble.base.PeripheralCallback
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.peripheral.EasylogPeripheralBuilder
import com.dortaria.mallya.ble.util.ICryptoKeystore
import java.util.UUID

/**
 * Test double of the radio link: records what the app writes and hands the app its GATT services.
 */
class RecordingBleWrapper : BleWrapper<String> {
    override var context: Context? = null
    /**
     * Fixed address, used both as the hardware device and as the value of deviceAddress.
     */
    override val hwDevice = "AA:BB:CC:DD:EE:FF"
    override var wrapperCallback: BleWrapperCallback? = null
    /**
     * Each entry pairs the characteristic UUID string with the written bytes, kept in call order.
     */
    val writes = mutableListOf<Pair<String, ByteArray>>()

    /**
     * Stores the callback so tests can push discovery results through it.
     */
    override fun connect(context: Context, callback: BleWrapperCallback, firstPairing: Boolean) {
        this.context = context
        wrapperCallback = callback
    }
    override fun deviceAddress() = hwDevice
    override fun disconnect() {}
    /**
     * Reads and discovery report success at once but never call back. Results reach the pen only
     * when a test calls wrapperCallback.
     */
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic) = true
    override fun setNotifying(enabled: Boolean, characteristic: BluetoothGattCharacteristic, indicate: Boolean) {}
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        writes += characteristic.uuid.toString() to data
    }
    override fun discoverServices() = true
    override fun release() {}
}

/**
 * Peripheral callback that ignores every event, for tests that only inspect writes.
 */
private val noCallback = object : PeripheralCallback {
    override fun onDeviceConnected(device: BleDevice) {}
    override fun onDeviceDisconnected(deviceId: String, reason: Int) {}
    override fun onServicesDiscovered(device: BleDevice) {}
}

/**
 * A pen advertising [uniqueId] under EF11, built by the app's builder, connected through [wrapper]
 * and offering [services] (service UUID to its characteristic UUIDs).
 */
fun connectedPen(
    context: Context,
    keystore: ICryptoKeystore,
    wrapper: RecordingBleWrapper,
    uniqueId: ByteArray,
    services: Map<String, List<String>>
): EasylogPeripheral {
    // The factory returns the same recorder every time, and the only advertised entry is uniqueId
    // under the ef11 UUID. The !! fails the test at once if the builder returns null.
    val pen = EasylogPeripheralBuilder({ wrapper }, noCallback, keystore).buildPeripheral(
        context, wrapper.hwDevice, -50, -1, mapOf(EasylogPeripheral.bleUUID("ef11") to uniqueId)
    )!!
    pen.connect()
    val gattServices = services.map { (serviceUuid, characteristics) ->
        BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach {
                // Every characteristic gets the same fixed properties and permissions.
                addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(it), 0x3A, 0x11))
            }
        }
    }
    // Only works after pen.connect, because the wrapper's callback is set only by its connect.
    // Status 0 is passed with the services.
    wrapper.wrapperCallback!!.onServicesDiscovered(gattServices, 0)
    return pen
}
