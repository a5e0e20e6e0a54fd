/*
 * Receives published service data and, for status broadcasts only, passes the device id and the
 * parsed status to the callback.
 */
package com.dortaria.mallya.ble.services.status

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

open class StatusServiceReceiver : ServiceSubscriber() {
    var onStatusReadCallback : ((deviceId: String, status: EasylogStatus) -> Unit)? = null
    override fun onReceive(data: Map<String, Any>) {
        val key = data[BleService.broadcastIdentifier] as String

        // Any other broadcast key is ignored. If no callback is set, the status is dropped.
        if (key == StatusBleService.easylogStatusBroadcast) {
            val status = data[StatusBleService.easylogStatusExtra] as EasylogStatus
            val deviceId = data[BleService.deviceIdExtra] as String

            onStatusReadCallback?.invoke(deviceId, status)
        }
    }
}
