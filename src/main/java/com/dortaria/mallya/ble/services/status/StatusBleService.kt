/*
 * Reads the device status characteristic and receives its notifications, decrypts the data, parses
 * it into an EasylogStatus and publishes it to registered receivers. Explicit reads and change
 * notifications go through the same private readStatus path. Payloads that fail decryption or the
 * integrity check are dropped. The publisher sits in the companion object, so one publisher is
 * shared by every instance, and register works before any service exists.
 */
package com.dortaria.mallya.ble.services.status

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

/**
 * Remember: decrypt data before parsing.
 *
 * Do not parse encrypted data.
 */
class StatusBleService : BleService() {
    companion object {
        val factory: () -> StatusBleService = { StatusBleService() }

        const val easylogStatusExtra : String = "com.dortaria.bleService.data.easylogStatus"
        const val easylogStatusBroadcast : String = "com.dortaria.bleService.broadcast.easylogStatus"

        internal val intentFilterIdentifier: String = this::class.java.name
        private val publisher = ServicePublisher()

        /**
         * Each call creates a new receiver holding the callback and subscribes it to the shared
         * publisher.
         */
        fun register(callback: (deviceId: String, easylogStatus: EasylogStatus) -> Unit) : StatusServiceReceiver {
            val receiver = StatusServiceReceiver()
            receiver.onStatusReadCallback = callback
            publisher.subscribe(receiver)
            return receiver
        }
    }

    /**
     * Requests a read of the status characteristic.
     */
    fun readStatus()
    {
        read(EasylogPeripheral.easylogStatusCrtUUID)
    }

    /**
     * Data from other characteristics is ignored, and a null decryption result stops processing.
     */
    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        if (characteristicUUID == EasylogPeripheral.easylogStatusCrtUUID) {
            data.decrypted(cryptoProvider)?.let { readStatus(it) }
        }
    }

    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        if (characteristicUUID == EasylogPeripheral.easylogStatusCrtUUID) {
            data.decrypted(cryptoProvider)?.let { readStatus(it) }
        }
    }

    /**
     * The status goes into the published map under easylogStatusExtra, which is the key
     * StatusServiceReceiver reads it back from.
     */
    private fun readStatus(data: ByteArray) {
        val status = EasylogStatus(data)
        if (validDataIntegrity(status)) {
            val intent = preparePublisherData(easylogStatusBroadcast)
            intent[easylogStatusExtra] = status
            publisher.publish(intent)
        }
    }
}
