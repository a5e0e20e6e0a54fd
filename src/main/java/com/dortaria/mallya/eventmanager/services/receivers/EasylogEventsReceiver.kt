package com.dortaria.mallya.eventmanager.services.receivers

import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

open class EasylogEventsReceiver : ServiceSubscriber() {

    /**
     * A handler left null makes its event a no-op.
     */
    var onDeviceConnect             : ((deviceId: String)-> Unit)? = null
    var onDevicePaired              : ((deviceId: String)-> Unit)? = null
    var onDeviceDoneConnect         : ((deviceId: String)-> Unit)? = null
    var onDeviceRegistered          : ((deviceId: String)-> Unit)? = null
    var onDeviceRegistrationFailed  : ((deviceId: String)-> Unit)? = null
    var onDevicePairingFailed       : ((deviceId: String)-> Unit)? = null
    var onBondingFailed             : ((deviceId: String)-> Unit)? = null
    var onPendingConnectionAborted  : ((deviceId: String)-> Unit)? = null
    var onDeviceDisconnect          : ((deviceId: String)-> Unit)? = null
    var onDeviceConnectStart        : ((deviceId: String)-> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {

        // Both entries must be present Strings. A missing or mistyped value throws before any
        // dispatch, even when the key matches no branch.
        val key: String = data["com.dortaria.easylogManager.broadcast.key"] as String
        val deviceId: String = data["com.dortaria.easylogManager.deviceId"] as String

        // Matching is by exact string. Keys with no branch, including near-misses, are ignored,
        // and each key fires at most one handler.
        when (key) {
            "com.dortaria.easylogManager.broadcast.connect" -> {
                onDeviceConnect?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.paired" -> {
                onDevicePaired?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.deviceConnectStart" -> {
                onDeviceConnectStart?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.connectionDone" -> {
                onDeviceDoneConnect?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.registered" -> {
                onDeviceRegistered?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.pairingFailure" -> {
                onDevicePairingFailed?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.registrationFailure" -> {
                onDeviceRegistrationFailed?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.bondingFailed" ->{
                onBondingFailed?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.pendingConnectionAborted" -> {
                onPendingConnectionAborted?.invoke(deviceId)
            }
            "com.dortaria.easylogManager.broadcast.disconnect" -> {
                onDeviceDisconnect?.invoke(deviceId)
            }
        }


    }
}
