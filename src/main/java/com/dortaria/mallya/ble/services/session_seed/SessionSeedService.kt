/*
 * Handles the session-seed characteristic through indications and reads. Read results are parsed
 * into SessionSeed and, if validDataIntegrity accepts them, published on a companion-level
 * publisher shared by all instances. Unlike the power-management service, the bytes are parsed as
 * received, with no decryption step.
 */
package com.dortaria.mallya.ble.services.session_seed

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

open class SessionSeedService: BleService() {

    open fun enableNotifying() = setIndication(true, EasylogPeripheral.sessionSeedCrtUUID)

    open fun disableNotifying() = setIndication(false, EasylogPeripheral.sessionSeedCrtUUID)

    open fun readSessionSeed() = read(EasylogPeripheral.sessionSeedCrtUUID)

    /**
     * Only read results are handled in this class, and indications that arrive as characteristic
     * changes are not routed to readData here.
     */
    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        when (characteristicUUID) {
            EasylogPeripheral.sessionSeedCrtUUID -> {
                readData(data)
            }
        }
    }

    private fun readData(data: ByteArray) {
        val sessionSeed = SessionSeed(data)
        // Frames rejected by validDataIntegrity are dropped, so subscribers only see seeds that
        // passed the check.
        if (validDataIntegrity(sessionSeed)) {
            val publishData = preparePublisherData(sessionSeedBroadcast)
            publishData[sessionSeedExtra] = sessionSeed
            publisher.publish(publishData)
        }
    }

    companion object {
        val factory: () -> SessionSeedService = { SessionSeedService() }
        internal val intentFilterIdentifier = this::class.java.name
        private val publisher = ServicePublisher()

        const val sessionSeedBroadcast: String = "com.dortaria.bleService.broadcast.sessionSeed"
        const val sessionSeedExtra: String = "com.dortaria.bleService.data.sessionSeed"

        fun register(callback: (deviceId: String, seed: SessionSeed) -> Unit): Subscriber {
            val receiver = SessionSeedBroadcastReceiver()
            receiver.onSessionSeedCallback = callback
            publisher.subscribe(receiver)
            return receiver
        }
    }

}
