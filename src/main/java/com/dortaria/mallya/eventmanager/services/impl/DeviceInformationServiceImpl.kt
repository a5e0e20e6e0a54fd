/*
 * Triggers a device information read on the peripheral the accessor returns for an id, and does
 * nothing if that peripheral or its service is missing. Results go to callbacks attached through
 * DeviceInfoBleService.register, which takes no device id, so a callback is not bound to a single
 * device.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoBleService
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoServiceReceiver
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInformation
import com.dortaria.mallya.eventmanager.services.interfaces.DeviceInformationService

class DeviceInformationServiceImpl(
        private val devicesAccessor: (String) -> EasylogPeripheral?) : DeviceInformationService {

    override fun register(callback: (String, DeviceInformation) -> Unit): DeviceInfoServiceReceiver {
        return DeviceInfoBleService.register(callback)
    }

    override fun readDeviceInfo(deviceId: String) {
        devicesAccessor(deviceId)?.deviceInfoBleService?.readDeviceInfo()
    }

}
