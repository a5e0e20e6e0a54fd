/*
 * Requests device information for a device id. readDeviceInfo returns nothing, so the
 * DeviceInformation reaches the caller through the callback given to register.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoServiceReceiver
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInformation

interface DeviceInformationService {

    fun readDeviceInfo(deviceId: String)

    fun register(callback: (String, DeviceInformation) -> Unit) : DeviceInfoServiceReceiver


}
