package com.dortaria.mallya.ble.services.connection

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

/**
 * ble service providing methods to register, check and control the connection
 * relevant data.
 */
class ConnectionService() : BleService() {
    /**
     * The publisher lives in the companion object, so it is shared by every ConnectionService
     * instance, and subscribers get status updates from all of them.
     */
    companion object {
        /**
         * broadcast key identifying a connection status update, the status itself is
         * stored under the *connectionStatusExtra* key
         */
        const val connectionStatusBroadcast = "com.dortaria.bleService.broadcast.connectionStatus"

        /**
         * data key under which the connection status update is published
         */
        const val connectionStatusExtra = "com.dortaria.bleService.data.connectionStatus"

        /**
         * ble factory generating an instance of this ble service
         */
        val factory: () -> ConnectionService = { ConnectionService() }

        /**
         * publisher used to communicate the received data to all registered subscribers
         */
        private val publisher = ServicePublisher()

        /**
         * identifier for this service, taken from the companion class name
         */
        internal val intentFilterIdentifier = this::class.java.name

        /**
         * register a callback to be called in case the service detected an
         * updated connection status
         */
        fun register(callback: (String, ConnectionStatus) -> Unit): Subscriber {
            // Each call creates a new receiver, so registering twice delivers every update twice.
            val subscriber = ConnectionServiceBroadcastReceiver()
            subscriber.let {
                it.onConnectionStatusCallback = callback
            }

            publisher.subscribe(subscriber)

            return subscriber
        }

    }

    /**
     * enable the service to notify about the connection status
     */
    fun enableNotifying() {
        setIndication(true, EasylogPeripheral.connectionStatusCrtUUID)
    }

    /**
     * disable the service from notifying about the connection status
     */
    fun disableNotifying() {
        setIndication(false, EasylogPeripheral.connectionStatusCrtUUID)
    }

    /**
     * read the current connection status
     */
    fun readStatus() {
        read(EasylogPeripheral.connectionStatusCrtUUID)
    }

    /**
     * initiate the easylog registration process
     */
    fun register(): ByteArray {
        // Each call builds a new Registration, so every registration attempt writes a new random
        // key.
        val registration = Registration(
            regType = Registration.RegType.Key128,
            adressType = Registration.AdresseType.ResolvablePrivateAdress
        )

        // For Key128 this is 18 bytes: the registration type, the address type and the 16-byte
        // key. The CRC of those bytes is appended after them.
        val data = registration.getData()
        val crc = data.crc16Ccitt()
        val writeData = data + crc

        write(EasylogPeripheral.registrationCrtUUID, writeData)

        // The key exists only in this Registration object, so the returned copy is the caller's
        // only way to keep it.
        return registration.secretKey
    }

    /**
     * callback method called whenever a characteristic value changed
     */
    override fun onCharacteristicChanged(characteristicUUID: String, data: ByteArray) {
        // Changes on any other characteristic are ignored.
        when (characteristicUUID) {
            EasylogPeripheral.connectionStatusCrtUUID -> {
                readData(data)
            }
        }
    }

    /**
     * callback method called whenever a characteristic value is read
     */
    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        when (characteristicUUID) {
            EasylogPeripheral.connectionStatusCrtUUID -> {
                readData(data)
            }
        }
    }

    /**
     * read the connection status from the given data array and publish this update
     * to all registered subscribers
     */
    private fun readData(data: ByteArray) {
        // The constructor needs at least two bytes with known state and error values, otherwise it
        // throws before the integrity check runs.
        val connectionStatus = ConnectionStatus(data)
        // Updates that fail the integrity check are dropped, and subscribers are not notified.
        if (!validDataIntegrity(connectionStatus)) return

        // The receiver casts the broadcast key and device id entries to String without checks, so
        // these extras must carry both.
        val extras = this.preparePublisherData(connectionStatusBroadcast)
        extras.put(connectionStatusExtra, connectionStatus)

        publisher.publish(extras)
    }
}
