/*
 * Wraps one GATT service of a device. Characteristic UUID strings are resolved against that
 * service, and the characteristic found is passed to the BleWrapper to be read, written or
 * subscribed to. Incoming read and change events are split into a UUID string and a value, then
 * sent to open hooks that subclasses override. init must run first, because every operation uses
 * the lateinit fields it sets.
 */
package com.dortaria.mallya.ble.base

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.dortaria.mallya.ble.util.CryptographyProvider
import com.dortaria.mallya.ble.util.DataIntegrityCheckable
import com.dortaria.mallya.utils.LogUtils
import java.util.UUID

open class BleService {

    companion object {
        const val broadcastIdentifier = "com.dortaria.bleService.broadcast.key"
        const val deviceIdExtra = "com.dortaria.bleService.data.deviceId"
        /**
         * Standard Client Characteristic Configuration descriptor UUID (0x2902), expanded onto the
         * Bluetooth base UUID.
         */
        const val clientCharacteristicConfig = "00002902-0000-1000-8000-00805f9b34fb"
        const val crcErrorIdentifier = "com.dortaria.bleService.broadcast.crcError"
    }

    // The id of the parent device
    lateinit var deviceId: String

    // The BLE GATT service
    private lateinit var service: BluetoothGattService

    // The wrapper service to handle the BLE operations
    private lateinit var bleWrapper: BleWrapper<*>

    // Crypto provider
    lateinit var cryptoProvider: CryptographyProvider

    open fun init(deviceId: String, service: BluetoothGattService, bleWrapper: BleWrapper<*>, provider: CryptographyProvider) {
        this.deviceId = deviceId
        this.service = service
        this.bleWrapper = bleWrapper
        this.cryptoProvider = provider
    }

    open fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) { }
    open fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) { }

    /**
     * A malformed UUID string makes UUID.fromString throw IllegalArgumentException. An unknown
     * characteristic makes the call do nothing, and the wrapper's Boolean result is dropped.
     */
    open fun read(characteristicUUID: String) {
        val uuid = UUID.fromString(characteristicUUID)
        val characteristic = service.getCharacteristic(uuid)

        characteristic?.let { bleWrapper.readCharacteristic(it) }
    }

    fun write(characteristicUUID: String, data: ByteArray?) {
        // Null data is skipped silently, before any UUID parsing.
        if (data == null) return

        val uuid = UUID.fromString(characteristicUUID)
        val characteristic = service.getCharacteristic(uuid)

        characteristic?.let { bleWrapper.writeCharacteristic(it, data) }
    }

    fun setIndication(enabled: Boolean, characteristicUUID: String) {
        val uuid = UUID.fromString(characteristicUUID)
        val characteristic = service.getCharacteristic(uuid)

        // Leaves indicate at its default of true, while setNotifying below passes false.
        characteristic?.let { bleWrapper.setNotifying(enabled, it) }
    }

    fun setNotifying(enabled: Boolean, characteristicUUID: String) {
        val uuid = UUID.fromString(characteristicUUID)
        val characteristic = service.getCharacteristic(uuid)

        characteristic?.let { bleWrapper.setNotifying(enabled, it, false) }
    }

    /**
     * These overloads take the value out of the characteristic and pass it on, so subclasses
     * override only the string-based hooks above.
     */
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        onCharacteristicChanged(characteristic.uuid.toString(), characteristic.value)
    }

    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic) {
        onCharacteristicRead(characteristic.uuid.toString(), characteristic.value)
    }

    /**
     * Only logs the failing service class on a false result and sends no broadcast itself.
     */
    fun validDataIntegrity(dataIntegrityCheckable: DataIntegrityCheckable): Boolean {
        return if (dataIntegrityCheckable.checkIntegrity()) {
            true
        }
        else {
            LogUtils.d("MALLYA", "CRC ERROR on service ${this.javaClass}")
            false
        }
    }

    /**
        Returns the publish data with the service identifier broadcast key and the device id from which the data comes from
     **/
    fun preparePublisherData(identifier: String): MutableMap<String, Any> {
        // For identifier "x" on device "A1", this gives a two-entry map {broadcastIdentifier: "x",
        // deviceIdExtra: "A1"}. The map is mutable, so more entries can be added.
        return mutableMapOf<String, Any>().apply {
            this[broadcastIdentifier] = identifier
            this[deviceIdExtra] = deviceId
        }
    }

}
