/*
 * Subscriber side of the error-event publisher: onReceive picks out maps tagged with
 * errorEventBroadcast and passes the device id and the ErrorEvent to onErrorEventReceiptCallback.
 */
package com.dortaria.mallya.ble.services.errors

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class ErrorEventsReceiver: ServiceSubscriber() {

    var onBadRequestCallback: ((bleServiceError: String) -> Unit)? = null
    var onErrorEventReceiptCallback: ((deviceId: String, errorEvent: ErrorEvent) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        // The as String cast throws if the identifier is missing, and maps with any other
        // identifier are ignored.
        when (data[BleService.broadcastIdentifier] as String) {
            ErrorEventsBleService.errorEventBroadcast -> {
                val errorEvent = data[ErrorEventsBleService.errorEventExtra] as ErrorEvent
                val deviceId = data[BleService.deviceIdExtra] as String
                onErrorEventReceiptCallback?.invoke(deviceId, errorEvent)
            }
        }
    }
}
