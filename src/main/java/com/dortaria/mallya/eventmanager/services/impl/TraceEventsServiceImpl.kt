/*
 * Connects trace event calls for a device id to the trace events BLE service of the peripheral
 * that the accessor returns. register goes to the shared TraceEventsBleService, while enabling or
 * disabling notifications and sending requests act on one peripheral. Trace events then reach the
 * registered callbacks.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventRequest
import com.dortaria.mallya.ble.services.traces.TraceEventsBleService
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver
import com.dortaria.mallya.eventmanager.services.interfaces.TraceEventsService

class TraceEventsServiceImpl(
    private val devicesAccessor: (
        deviceId: String
    ) -> EasylogPeripheral?
): TraceEventsService {
    /**
     * The callback is passed through unchanged to the BLE service registration.
     */
    override fun register(
        callback: (deviceId: String, traceEvent: TraceEvent) -> Unit
    ): TraceEventsReceiver {
        return TraceEventsBleService.register(callback)
    }

    /**
     * Each per-device call below does nothing when the accessor returns null or the peripheral has
     * no trace events service.
     */
    override fun enableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.traceEventsBleService?.enableNotifying()
        }
    }

    override fun disableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.traceEventsBleService?.disableNotifying()
        }
    }

    /**
     * Any reply to the request comes back through the callbacks registered with register.
     */
    override fun sendRequest(deviceId: String, request: TraceEventRequest) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.traceEventsBleService?.sendRequest(request)
        }
    }
}
