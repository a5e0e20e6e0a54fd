/*
 * Writes injection-event requests to the peripheral and turns its indications into published
 * events. An outgoing request is serialised, has a CRC-16 CCITT appended and is encrypted before
 * being written to the request characteristic. Data arriving on the events characteristic is
 * decrypted and parsed into an InjectionEvent, and it is published only if validDataIntegrity
 * accepts it. Callers subscribe through register, which wires a receiver to a publisher shared by
 * every instance through the companion.
 */
package com.dortaria.mallya.ble.services.injections

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

open class InjectionEventsBleService : BleService() {
    fun enableNotifying() { setIndication(true, EasylogPeripheral.injectionEventsCrtUUID) }
    fun disableNotifying() { setIndication(false, EasylogPeripheral.injectionEventsCrtUUID) }

    open fun sendRequest(request: InjectionEventRequest) {
        var data = request.data
        // The CRC covers the plain request and is encrypted with it.
        data += data.crc16Ccitt()
        write(EasylogPeripheral.injectionEventRequestCrtUUID, data.encrypted(cryptoProvider))
    }

    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        // Empty payloads and other characteristics are ignored, and a null decryption result stops
        // processing.
        if (data.isNotEmpty() && characteristicUUID == EasylogPeripheral.injectionEventsCrtUUID) data.decrypted(cryptoProvider)?.also { readInjection(it) }
    }

    private fun readInjection(data: ByteArray) {
        InjectionEvent(data)
            .takeIf { validDataIntegrity(it) }
            ?.also {
                val broadcastData = preparePublisherData(identifier = injectionEventBroadcast)
                // The receiver reads the event back under this same key.
                broadcastData[injectionEventExtra] = it
                publisher.publish(broadcastData)
            }
    }

    // Companion
    companion object {
        const val injectionEventBroadcast = "com.dortaria.injectionEventsBleService.broadcast.injection"
        const val injectionEventExtra = "com.dortaria.injectionEventsBleService.data.injection"

        val factory: () -> InjectionEventsBleService = { InjectionEventsBleService() }
        /**
         * The publisher sits in the companion, so events from every service instance reach every
         * registered subscriber.
         */
        private val publisher = ServicePublisher()

        /**
         * Returns the receiver as the Subscriber, so the caller holds the subscription.
         */
        fun register(callback: (String,InjectionEvent) -> Unit) : Subscriber {
            val broadcastReceiver = InjectionEventsServiceBroadcastReceiver()
            broadcastReceiver.onInjectionReceivedCallback = callback
            publisher.subscribe(broadcastReceiver)
            return broadcastReceiver
        }

        internal val intentFilterIdentifier: String = javaClass.name
    }
}
