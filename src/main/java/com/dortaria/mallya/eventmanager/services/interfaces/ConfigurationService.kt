/*
 * Declares per-device configuration operations: writing and reading a timestamp, reading the sound
 * configuration, muting, unmuting and sending a BleOrder command. The read methods return nothing,
 * so their values can only come back through the callbacks given to register, each paired with the
 * device id.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.configuration.BleOrder
import com.dortaria.mallya.ble.services.configuration.ConfigurationServiceReceiver
import com.dortaria.mallya.ble.services.configuration.SoundConfiguration
import java.util.Date

interface ConfigurationService {

    fun writeTimestamp(deviceId: String, timestamp: Date)
    fun readTimestamp(deviceId: String)
    fun readSoundConfig(deviceId: String)
    fun mute(deviceId: String)
    fun unmute(deviceId: String)
    fun sendBleOrder(deviceId: String, command: BleOrder)


    fun register(
        timestampCallback: (String, Date) -> Unit,
        soundConfigCallback: (String, SoundConfiguration) -> Unit
    ): ConfigurationServiceReceiver

}
