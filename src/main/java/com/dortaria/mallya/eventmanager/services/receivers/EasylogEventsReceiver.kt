/*
 * Turns broadcast maps into per-event callbacks about a device's connection, pairing, bonding,
 * registration and disconnection. onReceive reads the broadcast identifier and the device id from
 * the map using EasylogManager key constants. It then invokes whichever callback property matches
 * that identifier. Each callback is optional and can be set at any time, so a caller assigns only
 * the events it cares about.
 */
package com.dortaria.mallya.eventmanager.services.receivers

import com.dortaria.mallya.ble.base.stream.ServiceSubscriber
import com.dortaria.mallya.eventmanager.services.impl.EasylogManager

open class EasylogEventsReceiver : ServiceSubscriber() {

    /**
     * Each handler gets the device id from the broadcast. While a handler is null, its matching
     * event is dropped without effect.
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

        // Both casts expect a String under these keys. A missing key or a value of another type
        // throws at the cast rather than being skipped.
        val key: String = data[EasylogManager.broadcastIdentifier] as String
        val deviceId: String = data[EasylogManager.deviceIdExtra] as String

        // An identifier that matches none of the listed broadcasts falls through with no effect.
        // The device id has already been read by then, so it must still be present.
        when (key) {
            EasylogManager.deviceConnectBroadcast -> {
                onDeviceConnect?.invoke(deviceId)
            }
            EasylogManager.devicePairedBroadcast -> {
                onDevicePaired?.invoke(deviceId)
            }
            EasylogManager.deviceConnectStartBroadcast -> {
                onDeviceConnectStart?.invoke(deviceId)
            }
            EasylogManager.deviceConnectionDoneBroadcast -> {
                onDeviceDoneConnect?.invoke(deviceId)
            }
            EasylogManager.deviceRegisteredBroadcast -> {
                onDeviceRegistered?.invoke(deviceId)
            }
            EasylogManager.devicePairingFailedBroadcast -> {
                onDevicePairingFailed?.invoke(deviceId)
            }
            EasylogManager.deviceRegistrationFailedBroadcast -> {
                onDeviceRegistrationFailed?.invoke(deviceId)
            }
            EasylogManager.bondingFailedBroadcast ->{
                onBondingFailed?.invoke(deviceId)
            }
            EasylogManager.pendingConnectionAbortedBroadcast -> {
                onPendingConnectionAborted?.invoke(deviceId)
            }
            EasylogManager.deviceDisconnectBroadcast -> {
                onDeviceDisconnect?.invoke(deviceId)
            }
        }


    }
}
