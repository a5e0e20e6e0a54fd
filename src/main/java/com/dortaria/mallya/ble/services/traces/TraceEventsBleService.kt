/*
 * Connects the peripheral's trace characteristics to subscribers in the app. sendRequest adds a
 * CRC to the request bytes, then encrypts and writes them. Once enableNotifying has turned on
 * indications, incoming values are decrypted, parsed into a TraceEvent, checked and published. All
 * instances share one publisher, so every registered receiver gets events from any instance.
 */
package com.dortaria.mallya.ble.services.traces

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.utils.LogUtils

class TraceEventsBleService : BleService() {

    companion object {

        val factory: () -> TraceEventsBleService =
            {
                TraceEventsBleService()
            }

        const val traceEventBroadcast = "com.dortaria.traceEventsBleService.broadcast.trace"
        const val traceEventExtra = "com.dortaria.traceEventsBleService.data.trace"

        private val publisher = ServicePublisher()

        /**
         * Each call adds a new subscriber, and the returned receiver holds the callback.
         */
        fun register(callback: (deviceIdentifier: String, traceEvent: TraceEvent) -> Unit): TraceEventsReceiver {
            val receiver = TraceEventsReceiver()
            receiver.onReceivedTraceEventCallback = callback
            publisher.subscribe(receiver)

            return receiver
        }

        internal val intentFilterIdentifier = this::class.java.name
    }

    fun enableNotifying() {
        setIndication(true, EasylogPeripheral.traceEventCrtUUID)
    }

    fun disableNotifying() {
        setIndication(false, EasylogPeripheral.traceEventCrtUUID)
    }

    fun sendRequest(request: TraceEventRequest) {
        var data: ByteArray = request.getData()
        // The CRC is computed over the plain request and appended before encryption, so it is
        // encrypted along with the payload.
        data += data.crc16Ccitt()

        write(EasylogPeripheral.traceEventRequestCrtUUID, data.encrypted(cryptoProvider))
    }

    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        if (characteristicUUID == EasylogPeripheral.traceEventCrtUUID) {
            // Values on other characteristics are ignored, and a null decryption result drops the
            // value without any log.
            data.decrypted(cryptoProvider)?.let { readTrace(it) }
        }
    }

    private fun readTrace(data: ByteArray) {
        val traceEvent = TraceEvent(data)
        // This logs before the integrity check, so a record that fails the CRC logs null for both
        // fields.
        LogUtils.d("MALLYA", "${traceEvent.code?.name} / trace value! ${traceEvent.rawCode}")

        if (this.validDataIntegrity(traceEvent)) {
            preparePublisherData(traceEventBroadcast).also {
                it.put(traceEventExtra, traceEvent)

                publisher.publish(it)
            }
        }
    }
}
