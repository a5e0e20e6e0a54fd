/*
 * Forwards configuration requests for a device id to that device's configuration BLE service,
 * found through the accessor given to the constructor. Each call looks the peripheral up again and
 * silently does nothing when the accessor returns null or the peripheral has no configuration
 * service. The read methods return nothing. Only the callbacks passed to register, which delegates
 * to ConfigurationBleService.register rather than to any one device, receive timestamps and sound
 * configurations.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.configuration.BleOrder
import com.dortaria.mallya.ble.services.configuration.ConfigurationBleService
import com.dortaria.mallya.ble.services.configuration.ConfigurationServiceReceiver
import com.dortaria.mallya.ble.services.configuration.SoundConfiguration
import com.dortaria.mallya.eventmanager.services.interfaces.ConfigurationService
import java.util.Date

/**
 * The accessor is called on every request, so the peripheral used is whatever it returns at that
 * moment, not one captured at construction.
 */
class ConfigurationServiceImpl(private val devicesAccessor: (String) -> EasylogPeripheral?) : ConfigurationService {

    override fun writeTimestamp(deviceId: String, timestamp: Date) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.writeTimestamp(timestamp)
    }

    override fun register(timestampCallback: (String, Date) -> Unit,
                          soundConfigCallback: (String, SoundConfiguration) -> Unit): ConfigurationServiceReceiver {
        return ConfigurationBleService.register(timestampCallback, soundConfigCallback)
    }

    /**
     * Unit return: the timestamp read here can only reach the caller through the timestampCallback
     * given to register, which takes a device id with each Date.
     */
    override fun readTimestamp(deviceId: String) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.readTimestamp()
    }

    override fun readSoundConfig(deviceId: String) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.readSoundConfig()
    }

    override fun sendBleOrder(deviceId: String, command: BleOrder) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.sendBleOrder(command)
    }

    override fun mute(deviceId: String) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.mute()
    }

    override fun unmute(deviceId: String) {
        devicesAccessor(deviceId)
                ?.configurationBleService
                ?.unmute()

    }

}
