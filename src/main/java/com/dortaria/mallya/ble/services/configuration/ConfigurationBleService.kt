/*
 * Reads and writes a device's timestamp and sound settings, and sends one-byte commands over BLE.
 * Every outgoing payload is framed as data plus CRC-16-CCITT, then encrypted with the inherited
 * cryptoProvider. Reads are asynchronous: readTimestamp or readSoundConfig only issue the request.
 * The answer arrives in onCharacteristicRead, which decrypts it, checks the CRC and publishes a
 * map to the shared publisher. Callers get results by calling register first; the returned
 * receiver then gets a callback for every matching read.
 */
package com.dortaria.mallya.ble.services.configuration

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.appendValue
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.extensions.getUInt
import com.dortaria.mallya.ble.extensions.toHex
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.util.DataIntegrityCheckable
import com.dortaria.mallya.utils.LogUtils
import java.util.Date

class ConfigurationBleService : BleService() {
    companion object {
        const val timestampReadBroadcast = "com.dortaria.configurationBleService.broadcast.timestamp"
        const val timestampExtra = "com.dortaria.configurationBleService.data.timestamp"
        const val soundConfigReadBroadcast =
            "com.dortaria.configurationBleService.broadcast.soundConfig"
        const val soundConfigExtra = "com.dortaria.configurationBleService.data.soundConfig"

        val factory = { ConfigurationBleService() }

        /**
         * Held in the companion, so one publisher serves all instances, and a receiver registered
         * once hears reads from every service instance.
         */
        private val publisher = ServicePublisher()

        internal val intentFilterIdentifier: String = ConfigurationBleService.Companion::class.java.name

        fun register(
            timestampCallback: ((String, Date) -> Unit)?,
            soundConfigCallback: ((String, SoundConfiguration) -> Unit)?
        ): ConfigurationServiceReceiver {
            val receiver = ConfigurationServiceReceiver()
            receiver.onReadTimestampCallback = timestampCallback
            receiver.onReadSoundConfigCallback = soundConfigCallback

            publisher.subscribe(receiver)
            return receiver
        }
    }

    fun readTimestamp() {
        read(EasylogPeripheral.timestampCrtUUID)
    }

    fun readSoundConfig() {
        read(EasylogPeripheral.soundConfigCrtUUID)
    }

    fun writeInitialTimestamp(initialTimestamp: Date) {
        var value = ByteArray(0)
        // Milliseconds are divided down to whole seconds and narrowed to Int, so 1_700_000_000_123
        // ms becomes 1_700_000_000.
        value += value.appendValue((initialTimestamp.time / 1000).toInt())
        // The CRC covers the seconds bytes and is appended before encryption, so the device can
        // verify the decrypted payload.
        value += value.crc16Ccitt()
        write(
            EasylogPeripheral.initialTimestampCrtUUID,
            value.encrypted(cryptoProvider)
        )
    }

    fun writeTimestamp(timestamp: Date) {
        var value = ByteArray(0)
        value += value.appendValue((timestamp.time / 1000).toInt())
        value += value.crc16Ccitt()
        write(
            EasylogPeripheral.timestampCrtUUID,
            value.encrypted(cryptoProvider)
        )
    }

    fun sendBleOrder(command: BleOrder) {
        val value = command.getData()
        write(
            EasylogPeripheral.bleOrderCrtUUID,
            (value + value.crc16Ccitt()).encrypted(cryptoProvider)
        )
    }

    fun mute() {
        // Passing true sets bit 0 of the one-byte sound config, which marks it as muted.
        soundRequest(SoundConfiguration(true))
    }

    fun unmute() {
        soundRequest(SoundConfiguration(false))
    }

    private fun soundRequest(config: SoundConfiguration) {
        val value = config.getData()
        write(
            EasylogPeripheral.soundConfigCrtUUID,
            (value + value.crc16Ccitt()).encrypted(cryptoProvider)
        )
    }

    /**
     * Reads on any other characteristic are ignored, and a null decryption result drops the read
     * without publishing anything.
     */
    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        when (characteristicUUID) {
            EasylogPeripheral.timestampCrtUUID -> {
                LogUtils.d("MALLYA", "Timestamp Encrypted data: ${data.toHex()}")
                data.decrypted(cryptoProvider)?.let {
                    readTimestampData(
                        it
                    )
                }
            }
            EasylogPeripheral.soundConfigCrtUUID -> {
                LogUtils.d("MALLYA", "Sound Config Encrypted data: ${data.toHex()}")
                data.decrypted(cryptoProvider)?.let {
                    readSoundConfigData(
                        it
                    )
                }
            }
        }
    }

    private fun readTimestampData(data: ByteArray) {
        val check = object : DataIntegrityCheckable {
            // Running the CRC over the payload together with its trailing CRC yields zero when the
            // two match, so any other value rejects the read.
            override fun checkIntegrity(): Boolean = data.crc16CcittValue() == 0
        }
        if (validDataIntegrity(check)) {
            // Scales the device's seconds back to milliseconds, the unit the receiver passes to
            // Date.
            val timestamp = data.getUInt(0) * 1000

            val intent = preparePublisherData(timestampReadBroadcast)
            intent[ConfigurationBleService.timestampExtra] = timestamp

            publisher.publish(intent)
        }
    }

    private fun readSoundConfigData(data: ByteArray) {
        // The constructor already checks the CRC, and validDataIntegrity sees that result through
        // checkIntegrity, so an invalid config is never published.
        val soundConfig = SoundConfiguration(data)
        if (validDataIntegrity(soundConfig)) {
            val intent = preparePublisherData(soundConfigReadBroadcast)
            intent[ConfigurationBleService.soundConfigExtra] = soundConfig
            publisher.publish(intent)
        }
    }
}
