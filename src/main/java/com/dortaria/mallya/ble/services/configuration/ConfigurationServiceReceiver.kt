/*
 * Turns published maps back into typed callbacks. The broadcast identifier selects the timestamp
 * or sound-config branch, and each branch reads the device id and its payload from the same map.
 */
package com.dortaria.mallya.ble.services.configuration

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber
import java.util.Date

class ConfigurationServiceReceiver : ServiceSubscriber() {
    var onReadTimestampCallback: ((String, Date) -> Unit)? = null
    var onReadSoundConfigCallback: ((String, SoundConfiguration) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        // Broadcasts with any other identifier fall through both branches and are dropped, and a
        // callback left null is skipped.
        val broadcast = data[BleService.broadcastIdentifier] as String
        if (broadcast == ConfigurationBleService.timestampReadBroadcast) {
            // Date reads the Long as milliseconds since the epoch.
            val timestamp = Date(data[ConfigurationBleService.timestampExtra] as Long)
            val deviceId = data[BleService.deviceIdExtra] as String
            onReadTimestampCallback?.invoke(deviceId, timestamp)
        } else if (broadcast == ConfigurationBleService.soundConfigReadBroadcast) {
            val soundConfiguration =
                data[ConfigurationBleService.soundConfigExtra] as SoundConfiguration
            val deviceId = data[BleService.deviceIdExtra] as String
            onReadSoundConfigCallback?.invoke(deviceId, soundConfiguration)
        }
    }
}
