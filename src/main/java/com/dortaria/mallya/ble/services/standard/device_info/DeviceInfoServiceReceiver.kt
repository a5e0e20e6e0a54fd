/*
 * Turns a published map carrying the device information broadcast key into a callback with the
 * device id and the DeviceInformation, and ignores maps with other keys.
 */
package com.dortaria.mallya.ble.services.standard.device_info

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class DeviceInfoServiceReceiver: ServiceSubscriber() {
    var onDeviceInfoReadCallback: ((String, DeviceInformation) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        // These unchecked casts throw if an entry is missing or has another type.
        val broadcastKey = data[BleService.broadcastIdentifier] as String

        if (broadcastKey == DeviceInfoBleService.deviceInfoBroadcast) {
            val deviceInfo = data[DeviceInfoBleService.deviceInfoExtra] as DeviceInformation
            val deviceId = data[BleService.deviceIdExtra] as String
            onDeviceInfoReadCallback?.invoke(deviceId, deviceInfo)
        }
    }
}
