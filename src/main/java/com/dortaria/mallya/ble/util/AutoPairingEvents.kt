package com.dortaria.mallya.ble.util

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

/**
 * Events raised by AutoPairingController while it pairs, registers and connects devices.
 */
interface AutoPairingEvents {
    fun pairingFailed(deviceId: String)
    fun registrationFailed(deviceId: String)
    fun deviceConnectStart(device: EasylogPeripheral)
    fun deviceConnected(device: EasylogPeripheral)
    /**
     * Null rejects the device; an empty string accepts any registration id.
     */
    fun getRegistrationId(deviceId: String): String?
    fun deviceDisconnected(deviceId: String, onPairedDevice: Boolean, reasonCode: Int)
    fun connectionPendingDisconnection(deviceId: String)
    fun devicePaired(device: EasylogPeripheral)
    fun deviceRegistered(device: EasylogPeripheral, registrationId: Long)
    fun deviceConnectionDone(device: EasylogPeripheral)
}
