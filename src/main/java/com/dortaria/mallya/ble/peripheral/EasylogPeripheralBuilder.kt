/*
 * Turns a scanned advertisement into an EasylogPeripheral when its service data carries a
 * supported meta UUID, and returns null otherwise. buildPeripheral picks the meta key, uses that
 * key's payload as the device id and shortens the key. It then attaches a wrapper built from the
 * raw hardware object, along with the callback. Every peripheral from one builder gets the same
 * serviceFactories map, keystore and callback.
 */
package com.dortaria.mallya.ble.peripheral

import android.content.Context
import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.BleWrapper
import com.dortaria.mallya.ble.base.PeripheralBuilder
import com.dortaria.mallya.ble.base.PeripheralCallback
import com.dortaria.mallya.ble.extensions.toHex
import com.dortaria.mallya.ble.services.configuration.ConfigurationBleService
import com.dortaria.mallya.ble.services.connection.ConnectionService
import com.dortaria.mallya.ble.services.errors.ErrorEventsBleService
import com.dortaria.mallya.ble.services.injections.InjectionEventsBleService
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementBleService
import com.dortaria.mallya.ble.services.session_seed.SessionSeedService
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoBleService
import com.dortaria.mallya.ble.services.standard.immediate_alert.ImmediateAlertBleService
import com.dortaria.mallya.ble.services.status.StatusBleService
import com.dortaria.mallya.ble.services.traces.TraceEventsBleService
import com.dortaria.mallya.ble.util.ICryptoKeystore
import com.dortaria.mallya.utils.LogUtils
import java.util.Locale

class EasylogPeripheralBuilder(
    private val wrapperFactory: (Any) -> BleWrapper<*>,
    private val callback: PeripheralCallback,
    private val keystore: ICryptoKeystore
) : PeripheralBuilder<EasylogPeripheral> {

    // Services programatically created for each connected peripheral
    private val serviceFactories: Map<String, (() -> BleService)> = mapOf(
        EasylogPeripheral.connectionServiceUUID to ConnectionService.factory,
        EasylogPeripheral.immediateAlertServiceUUID to ImmediateAlertBleService.factory,
        EasylogPeripheral.sessionSeedServiceUUID to SessionSeedService.factory,
        EasylogPeripheral.configurationServiceUUID to ConfigurationBleService.factory,
        EasylogPeripheral.deviceInformationServiceUUID to DeviceInfoBleService.factory,
        EasylogPeripheral.injectionEventsServiceUUID to InjectionEventsBleService.factory,
        EasylogPeripheral.errorEventsServiceUUID to ErrorEventsBleService.factory,
        EasylogPeripheral.traceEventsServiceUUID to TraceEventsBleService.factory,
        EasylogPeripheral.powerManagementServiceUUID to PowerManagementBleService.factory,
        EasylogPeripheral.easylogStatusServiceUUID to StatusBleService.factory
    )

    override fun buildPeripheral(
        context: Context,
        hwDevice: Any,
        rssi: Int,
        txPower: Int,
        serviceData: Map<String, ByteArray>
    ) : EasylogPeripheral? {
        LogUtils.d("MALLYA", "Build Easylog peripheral")
        val metaUUID = getMetaUUID(serviceData.keys.toList())
        if (metaUUID != null) {
            // The return inside let leaves buildPeripheral directly, so reaching the final return
            // null means no supported key was found.
            serviceData[metaUUID]?.let {
                // The raw payload bytes become advertisedDeviceId and their hex form becomes
                // deviceId.
                val deviceIdString = it.toHex()
                LogUtils.d("MALLYA", "Device $deviceIdString / TX: $txPower / META: ${shortMetaUUID(metaUUID)}")
                return EasylogPeripheral(
                    context,
                    it,
                    deviceIdString,
                    txPower,
                    rssi,
                    shortMetaUUID(metaUUID),
                    serviceFactories,
                    keystore
                ).apply {
                    // Wrapper and callback are set inside apply before returning, so a caller
                    // never receives a peripheral without them.
                    this.bleWrapper = wrapperFactory(hwDevice)
                    this.peripheralCallback = callback
                }
            }
        }
        return null
    }


    private fun getMetaUUID(serviceDataKeys : List<String>): String? {
        return try {
            // first throws NoSuchElementException when no supported UUID is among the keys, and
            // the catch maps that to null. Matching is exact string equality, so keys must be in
            // the lowercase form that bleUUID produces.
            EasylogPeripheral.getServiceDataHeaderUUID().first { metaUuid ->
                serviceDataKeys.contains(metaUuid)
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun shortMetaUUID(metaUUID: String): String {
        // Indexes 4 through 7 hold the short code, e.g. "0000abcd-0000-1000-8000-00805f9b34fb"
        // gives "ABCD".
        return metaUUID.substring(4..7).toUpperCase(Locale.getDefault())
    }
}
