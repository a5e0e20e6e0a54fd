/*
 * Passes a trace broadcast's device identifier and trace event from each published map to the
 * callback.
 */
package com.dortaria.mallya.ble.services.traces

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

open class TraceEventsReceiver : ServiceSubscriber() {

    var onReceivedTraceEventCallback: ((String, TraceEvent) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        // The cast throws if the identifier is missing or is not a String; broadcasts with any
        // other key are ignored below.
        val key = data[BleService.broadcastIdentifier] as String

        when (key) {
            TraceEventsBleService.traceEventBroadcast -> {
                val traceEvent = data[TraceEventsBleService.traceEventExtra] as TraceEvent
                val deviceIdentifier = data[BleService.deviceIdExtra] as String
                onReceivedTraceEventCallback?.let { it(deviceIdentifier, traceEvent) }
            }
        }
    }
}
