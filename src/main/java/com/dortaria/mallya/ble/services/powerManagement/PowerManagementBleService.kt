/*
 * Drives the power-management characteristic. Turning notifications on, or issuing a read, both
 * end in a callback here, where the payload is decrypted, parsed into PowerManagement and
 * published. The publisher lives in the companion object, so every service instance feeds the same
 * subscribers, and register attaches a callback to that shared stream.
 */
package com.dortaria.mallya.ble.services.powerManagement

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

class PowerManagementBleService: BleService() {

    fun enableNotifying() = setNotifying(true, EasylogPeripheral.powerManagementValuesCrtUUID)

    fun disableNotifying() = setNotifying(false, EasylogPeripheral.powerManagementValuesCrtUUID)

    fun readPowerManagementValues() = read(EasylogPeripheral.powerManagementValuesCrtUUID)

    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        when(characteristicUUID) {
            EasylogPeripheral.powerManagementValuesCrtUUID -> {
                val decryptedData = data.decrypted(cryptoProvider)
                // A null decrypt result drops the update silently, so nothing is published.
                decryptedData?.let { readPowerManagement(it) }
            }
        }
    }

    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        when(characteristicUUID) {
            EasylogPeripheral.powerManagementValuesCrtUUID -> {
                val decryptedData = data.decrypted(cryptoProvider)
                decryptedData?.let { readPowerManagement(it) }
            }
        }
    }

    private fun readPowerManagement(data: ByteArray) {
        // There is no integrity gate at this point, so subscribers get the object as built and can
        // query checkIntegrity themselves.
        val values = PowerManagement(data)
        val publishData = preparePublisherData(powerManagementReadBroadcast)
        publishData[powerManagementExtra] = values
        publisher.publish(publishData)
    }

    companion object {
        val factory: () -> PowerManagementBleService = { PowerManagementBleService() }
        /**
         * Inside the companion, this refers to the companion object, so the name ends in
         * $Companion.
         */
        internal val intentFilterIdentifier = this::class.java.name
        private val publisher = ServicePublisher()

        const val powerManagementReadBroadcast: String =
                "com.dortaria.batteryBleService.broadcast.batteryLevel"
        const val powerManagementExtra: String =
                "com.dortaria.batteryBleService.data.batteryLevel"

        /**
         * The receiver is returned so the caller holds the object that was subscribed.
         */
        fun register(callback: (deviceId: String, power: PowerManagement) -> Unit): PowerManagementEventReceiver {
            val receiver = PowerManagementEventReceiver()
            receiver.onPowerManagementChangedCallback = callback
            publisher.subscribe(receiver)
            return receiver
        }
    }

}
