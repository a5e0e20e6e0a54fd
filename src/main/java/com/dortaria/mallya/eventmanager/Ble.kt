/*
 * Keeps one process-wide instance that binds to AutoPairingService and, once the binding
 * completes, gives the returned controller its event handler and the stored device ids for
 * auto-connect, then starts scanning. Each exposed service is built with a reference to the
 * private device lookup, so it finds peripherals in the controller's device map at call time
 * instead of holding devices itself. One InjectionsSyncManager is shared by the injection and
 * Easylog managers. load must run first, because the permission check fails without a stored
 * context, and scan, stop, unlock, unpair and close calls then do nothing.
 */
package com.dortaria.mallya.eventmanager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.util.AutoPairingController
import com.dortaria.mallya.ble.util.AutoPairingService
import com.dortaria.mallya.eventmanager.services.impl.ConfigurationServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.DeviceInformationServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.EasylogManager
import com.dortaria.mallya.eventmanager.services.impl.ErrorEventsServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.ImmediateAlertServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.InjectionManager
import com.dortaria.mallya.eventmanager.services.impl.PowerManagementEventServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.StatusServiceImpl
import com.dortaria.mallya.eventmanager.services.impl.TraceEventsServiceImpl
import com.dortaria.mallya.eventmanager.services.interfaces.ConfigurationService
import com.dortaria.mallya.eventmanager.services.interfaces.DeviceInformationService
import com.dortaria.mallya.eventmanager.services.interfaces.EasylogEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.ErrorEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.ImmediateAlertService
import com.dortaria.mallya.eventmanager.services.interfaces.InjectionEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.PowerManagementEventService
import com.dortaria.mallya.eventmanager.services.interfaces.StatusService
import com.dortaria.mallya.eventmanager.services.interfaces.TraceEventsService
import com.dortaria.mallya.eventmanager.sync.InjectionsSyncManager
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.utils.BluetoothStateUtils
import com.dortaria.mallya.utils.LocationSettingsUtils
import com.dortaria.mallya.utils.LogUtils

class Ble private constructor() : IBle {

    companion object {
        /**
         * Created eagerly with the companion object; the private constructor makes this the only
         * instance, reachable directly inside the module or through getInstance.
         */
        internal val instance: Ble = Ble()
        fun getInstance(): Ble = instance
    }

    /**
     * Assigned only in onServiceConnected. Until the service binding has completed it is null, and
     * every method that reads it does nothing or reports no device.
     */
    private var autoPairingController: AutoPairingController? = null

    private var applicationContext: Context? = null
    private val injectionsSyncManager: InjectionsSyncManager = InjectionsSyncManager()
    /**
     * The same object is installed as the controller's pairingEventsHandler and returned by
     * easylogEventsService, so pairing events and their subscribers meet here.
     */
    private val autoPairingEvents = EasylogManager(injectionsSyncManager)
    private val injectionManager = InjectionManager(injectionsSyncManager)
    /**
     * Passing ::device rather than a device means each lookup reads autoPairingController when it
     * runs; before binding it yields null.
     */
    private val traceEventsService = TraceEventsServiceImpl(::device)
    private val statusService = StatusServiceImpl(::device)
    private val deviceInfoService = DeviceInformationServiceImpl(::device)
    private val powerManagementService = PowerManagementEventServiceImpl(::device)
    private val errorEventsService = ErrorEventsServiceImpl(::device)
    private val configurationService = ConfigurationServiceImpl(::device)
    private val immediateAlertService = ImmediateAlertServiceImpl(::device)
    private val easylogRepository: EasylogRepository = EasylogRepository()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            LogUtils.d("MALLYA", "Start auto pairing service")
            // The cast expects the local binder of AutoPairingService; any other binder type
            // throws ClassCastException here.
            val binder = service as AutoPairingService.LocalBinder
            autoPairingController = binder.getController()
            autoPairingController?.pairingEventsHandler = autoPairingEvents
            // Every stored Easylog's uniqueId is read on each connection and set as auto-connect
            // identifiers before scanning begins; an empty repository gives an empty list.
            val allEasylog = easylogRepository.getAllEasylog().map { it.uniqueId }
            LogUtils.d("MALLYA", "Auto pairing ids: $allEasylog")
            autoPairingController?.setAutoConnectIdentifiers(allEasylog)
            // Runs only after the controller is assigned, so the scan can reach it, but it still
            // does nothing if checkBlePermissions fails.
            startScan()
        }

        // The field is not cleared here, so it keeps the controller from the last connection.
        override fun onServiceDisconnected(componentName: ComponentName) {
            LogUtils.d("MALLYA", "Auto pairing service stopped")
        }
    }

    /**
     * The application context is stored so the singleton holds no shorter-lived context;
     * BIND_AUTO_CREATE creates the service if needed, and the controller arrives later through
     * onServiceConnected.
     */
    fun load(context: Context) {
        applicationContext = context.applicationContext
        context.bindService(Intent(context, AutoPairingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun traceEventsService(): TraceEventsService {
        return traceEventsService
    }

    override fun statusService(): StatusService {
        return statusService
    }

    override fun deviceInformationService(): DeviceInformationService {
        return deviceInfoService
    }

    override fun powerManagementService(): PowerManagementEventService {
        return powerManagementService
    }

    override fun errorEventsService(): ErrorEventsService {
        return errorEventsService
    }

    override fun configurationService(): ConfigurationService {
        return configurationService
    }

    override fun injectionEventsService(): InjectionEventsService {
        return injectionManager
    }

    override fun easylogEventsService(): EasylogEventsService {
        return autoPairingEvents
    }

    override fun immediateAlertService(): ImmediateAlertService {
        return immediateAlertService
    }

    /**
     * Unpairs the device with the given id through the auto pairing controller.
     */
    override fun unpair(deviceId: String) {
        if (checkBlePermissions()) {
            autoPairingController?.unpair(deviceId)
        }
    }

    override fun startScan() {
        if (checkBlePermissions()) {
            autoPairingController?.startPairing()
        }
    }

    override fun stopScan(lock : Boolean) {
        if (checkBlePermissions()) {
            autoPairingController?.stopScan(lock)
        }
    }

    /**
     * From Android 12 (S) the answer is the Bluetooth permission alone; below S it is location
     * authorization. For example, on SDK 31 without Bluetooth permission the first test fails and
     * the second returns false, so location is never checked. Returns false whenever load has not
     * been called.
     */
    fun checkBlePermissions(): Boolean{
        if(applicationContext == null){
            return false
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                BluetoothStateUtils.get().hasBluetoothPermission(applicationContext!!)){
            return true
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return false
        }
        return LocationSettingsUtils.get().isLocationAuthorized(applicationContext!!)
    }

    override fun unlockScan() {
        if (checkBlePermissions()) {
            autoPairingController?.unlockScan()
        }
    }

    override fun closePendingConnections() {
        if (checkBlePermissions()) {
            autoPairingController?.closePendingConnection()
        }
    }

    override fun isConnected(deviceId: String): Boolean {
        // False when the controller is absent or the id is unknown; otherwise the peripheral's
        // paired flag.
        return device(deviceId)?.paired ?: false
    }

    private fun device(deviceUId: String): EasylogPeripheral? {
        return autoPairingController?.bleDevices?.get(deviceUId)
    }

    /**
     * Copies the map's current values into a new list, empty before binding.
     */
    private fun devices(): List<EasylogPeripheral> {
        return autoPairingController?.bleDevices?.values?.toList() ?: listOf()
    }

    override fun switchToPairingMode() {
        enablePairingMode(true)
    }

    override fun switchToAutoConnectMode() {
        enablePairingMode(false)
    }

    /**
     * Unlike the scan methods this checks no permission; before binding the assignment is skipped.
     */
    private fun enablePairingMode(enable: Boolean) {
        autoPairingController?.pairingMode = enable
    }

}
