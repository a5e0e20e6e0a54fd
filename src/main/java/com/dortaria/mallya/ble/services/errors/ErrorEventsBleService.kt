/*
 * Sends error-event requests to the peripheral and turns its indications into published ErrorEvent
 * objects. sendRequest appends a CRC to the request bytes, encrypts them and writes them to the
 * request characteristic. Indications on the event characteristic arrive in
 * onCharacteristicChanged, are decrypted and parsed, and if they pass the integrity check they are
 * published to every receiver created by register.
 */
package com.dortaria.mallya.ble.services.errors

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.utils.LogUtils

class ErrorEventsBleService: BleService() {

    companion object {
        const val errorEventBroadcast = "com.dortaria.errorEventsBleService.broadcast.error"
        const val errorEventExtra = "com.dortaria.errorEventsBleService.data.error"

        // Name of the companion class, used as the intent filter identifier.
        internal val intentFilterIdentifier = javaClass.name

        val factory: () -> ErrorEventsBleService = { ErrorEventsBleService() }

        /**
         * Held in the companion object, so all service instances publish to the same set of
         * subscribers.
         */
        private val publisher = ServicePublisher()
        /**
         * The callback is set before the receiver subscribes, and the returned receiver is the
         * subscribed one.
         */
        fun register(callback: (deviceId: String, errorEvent: ErrorEvent) -> Unit): ErrorEventsReceiver {
            val receiver = ErrorEventsReceiver()
            receiver.onErrorEventReceiptCallback = callback
            publisher.subscribe(receiver)
            return receiver
        }
    }

    fun enableNotifying() {
        setIndication(true, EasylogPeripheral.errorEventCrtUUID)
    }

    fun disableNotifying(){
        setIndication(false, EasylogPeripheral.errorEventCrtUUID)
    }

    fun sendRequest(request: ErrorEventRequest) {
        var d = request.data
        // The CRC covers the plain request bytes, is added after them and is encrypted together
        // with them.
        d += d.crc16Ccitt()
        write(EasylogPeripheral.errorEventRequestCrtUUID, d.encrypted(cryptoProvider))
    }

    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        when (characteristicUUID) {
            EasylogPeripheral.errorEventCrtUUID -> {
                val decryptedData = data.decrypted(cryptoProvider)
                // Data that fails to decrypt is dropped without a log entry or a publish.
                if(decryptedData != null) {
                    readError(decryptedData)
                }
            }
        }
    }

    private fun readError(data: ByteArray) {
        val error = ErrorEvent(data)
        // The log runs before validation, so a record that fails its CRC logs null for both code
        // and raw code.
        LogUtils.d("MALLYA", "${error.code?.name} / error raw! ${error.rawCode}")
        // Only events that pass validDataIntegrity reach subscribers, and receivers also read
        // BleService.broadcastIdentifier and deviceIdExtra from this map.
        if (validDataIntegrity(error)) {
            val intentPayload = preparePublisherData(errorEventBroadcast)
            intentPayload[errorEventExtra] = error
            publisher.publish(intentPayload)
        }
    }
}
