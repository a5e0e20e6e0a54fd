/*
 * Represents one advertised Easylog device on top of BleDevice. It exposes each known GATT service
 * as a typed, nullable property and holds the UUID table that the builder and services key on.
 * Every property calls the inherited getService with a service UUID and safe-casts the result. All
 * UUIDs come from four-hex-digit short codes passed through bleUUID, so they compare as plain
 * equal strings wherever they are used as map keys.
 */
package com.dortaria.mallya.ble.peripheral

import android.content.Context
import com.dortaria.mallya.BuildConfig
import com.dortaria.mallya.ble.base.BleDevice
import com.dortaria.mallya.ble.base.BleService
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
import java.util.Locale

/**
 * All constructor arguments go to BleDevice unchanged; this class adds only typed lookups and the
 * UUID constants.
 */
open class EasylogPeripheral(context: Context, advertisedDeviceId: ByteArray, deviceId: String,txPower:Int,
                        rssi:Int,metaUUID: String, serviceFactories: Map<String, (() -> BleService)>, keystore: ICryptoKeystore) :
    BleDevice(context,advertisedDeviceId, deviceId,txPower, rssi,metaUUID, serviceFactories,keystore) {

    /**
     * Each getter looks the service up again on every access instead of caching it. The as? cast
     * turns both an absent entry and a service of another class into null rather than throwing.
     */
    val connectionService: ConnectionService?
        get() = getService(connectionServiceUUID) as? ConnectionService
    val sessionSeedService: SessionSeedService?
        get() = getService(sessionSeedServiceUUID) as? SessionSeedService
    val immediateAlertBleService: ImmediateAlertBleService?
        get() = getService(immediateAlertServiceUUID) as? ImmediateAlertBleService
    val configurationBleService: ConfigurationBleService?
        get() = getService(configurationServiceUUID) as? ConfigurationBleService
    val statusBleService: StatusBleService?
        get() = getService(easylogStatusServiceUUID) as? StatusBleService
    val powerManagementBleService: PowerManagementBleService?
        get() = getService(powerManagementServiceUUID) as? PowerManagementBleService
    val deviceInfoBleService: DeviceInfoBleService?
        get() = getService(deviceInformationServiceUUID) as? DeviceInfoBleService

    val traceEventsBleService: TraceEventsBleService?
        get() = getService(traceEventsServiceUUID) as? TraceEventsBleService

    val errorEventsBleService: ErrorEventsBleService?
        get() = getService(errorEventsServiceUUID) as? ErrorEventsBleService

    val injectionEventsBleService: InjectionEventsBleService?
        get() = getService(injectionEventsServiceUUID) as? InjectionEventsBleService

    companion object {

        /**
         * Expands a short code into the Bluetooth base UUID, e.g. "e300" becomes
         * "0000e300-0000-1000-8000-00805f9b34fb". The input must be exactly four hex digits, or
         * the fixed offsets in the builder's shortMetaUUID will not recover it.
         */
        fun bleUUID(uuid: String) : String {
            return "0000${uuid}-0000-1000-8000-00805f9b34fb".toLowerCase(Locale.getDefault())
        }

        /**
         * Keeps the order of BuildConfig.SUPPORTED_META_UUID, and that order decides which meta
         * UUID wins when an advertisement carries several.
         */
        fun getServiceDataHeaderUUID(): List<String> {
            return BuildConfig.SUPPORTED_META_UUID.map { bleUUID(it) }
        }

        //SERVIÇOS - Easylog
        val connectionServiceUUID: String = bleUUID("e300")
        /**
         * Service codes step by 0x10 from e300 to e3b0, which leaves the low digit free for that
         * service's characteristics.
         */
        val sessionSeedServiceUUID: String = bleUUID("e310")
        val immediateAlertServiceUUID: String = bleUUID("e320")
        val linkLossServiceUUID: String = bleUUID("e330")
        val powerManagementServiceUUID: String = bleUUID("e340")
        val deviceInformationServiceUUID: String = bleUUID("e350")
        val injectionEventsServiceUUID: String = bleUUID("e360")
        val traceEventsServiceUUID: String = bleUUID("e370")
        val errorEventsServiceUUID: String = bleUUID("e380")
        val configurationServiceUUID: String = bleUUID("e390")
        val easylogStatusServiceUUID: String = bleUUID("e3a0")
        val windowColorServiceUUID: String = bleUUID("e3b0")

        //CARACTERISTICAS
        val connectionStatusCrtUUID:String = bleUUID("e301")
        /**
         * Each characteristic code is its service code with a small index in the last digit. For
         * example, registration e302 belongs to connection e300, and easylogStatus e3a1 belongs to
         * e3a0.
         */
        val registrationCrtUUID:String = bleUUID("e302")
        val sessionSeedCrtUUID:String= bleUUID("e311")
        val alertLevelCrtUUID:String = bleUUID("e321")
        val powerManagementValuesCrtUUID:String = bleUUID("e341")
        val manufacturerNameCrtUUID:String = bleUUID("e351")
        val modelNumberCrtUUID:String = bleUUID("e352")
        val serialNumberCrtUUID:String = bleUUID("e353")
        val hardwareRevisionCrtUUID:String = bleUUID("e354")
        val firmwareRevisionCrtUUID:String = bleUUID("e355")
        val softwareRevisionCrtUUID:String = bleUUID("e356")
        val hardwareSerialNumberCrtUUID:String = bleUUID("e357")
        val injectionEventRequestCrtUUID:String = bleUUID("e361")
        val injectionEventsCrtUUID:String = bleUUID("e362")
        val traceEventRequestCrtUUID:String = bleUUID("e371")
        val traceEventCrtUUID:String = bleUUID("e372")
        val errorEventRequestCrtUUID:String = bleUUID("e381")
        val errorEventCrtUUID:String = bleUUID("e382")
        /**
         * Codes e391 to e394 fall under the configuration service e390.
         */
        val timestampCrtUUID:String = bleUUID("e391")
        val bleOrderCrtUUID:String = bleUUID("e392")
        val soundConfigCrtUUID:String = bleUUID("e393")
        val initialTimestampCrtUUID:String = bleUUID("e394")
        val easylogStatusCrtUUID:String = bleUUID("e3a1")
        val windowColorCrtUUID:String = bleUUID("e3b1")
    }
}
