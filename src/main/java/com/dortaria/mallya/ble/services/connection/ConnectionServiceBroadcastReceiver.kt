package com.dortaria.mallya.ble.services.connection

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

/**
 * subscriber listening to the connection service to notify the application about the actual
 * connection status
 */
class ConnectionServiceBroadcastReceiver : ServiceSubscriber() {
    /**
     * callback method called when new data is received from the connection service publisher
     */
    var onConnectionStatusCallback: ((String, ConnectionStatus) -> Unit)? = null

    /**
     * callback method called whenever the connection service publisher has data available
     * to be read, this method parses the data and calls the appropriate callback depending
     * on the data broadcast key
     */
    override fun onReceive(data: Map<String, Any>) {
        // A missing or non-String key throws here, so every published map must carry it.
        val broadcastKey = data[BleService.broadcastIdentifier] as String
        // Other broadcast keys are ignored.
        when (broadcastKey) {
            ConnectionService.connectionStatusBroadcast -> {
                val connectionStatus = data[ConnectionService.connectionStatusExtra]
                        as ConnectionStatus
                val deviceId = data[BleService.deviceIdExtra] as String

                // With no callback set, the update is dropped.
                onConnectionStatusCallback?.invoke(deviceId, connectionStatus)
            }
        }
    }
}
