/*
 * Takes maps from the shared publisher and, for injection broadcasts only, pulls out the event and
 * the device id and passes them to the callback. Other identifiers are ignored, and nothing is
 * called while the callback is null.
 */
package com.dortaria.mallya.ble.services.injections

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class InjectionEventsServiceBroadcastReceiver : ServiceSubscriber() {
    var onInjectionReceivedCallback : ((deviceId: String, injection: InjectionEvent) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        when (data[BleService.broadcastIdentifier] as String) {
            InjectionEventsBleService.injectionEventBroadcast -> {
                // These casts rely on the service having stored an InjectionEvent and a String
                // device id under these keys.
                val injection = data[InjectionEventsBleService.injectionEventExtra] as InjectionEvent
                val deviceId = data[BleService.deviceIdExtra] as String
                onInjectionReceivedCallback?.also { it(deviceId, injection) }
            }
        }
    }
}
