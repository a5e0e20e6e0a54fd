/*
 * Turns pairing, registration, connection and disconnection events into repository updates and
 * into two-entry maps published to every subscribed EasylogEventsReceiver. When a connection is
 * done, it writes the current time, enables four notification streams, reads device info,
 * schedules an injection sync and, for a freshly paired device, reads its status. Device info and
 * status replies come back through receivers registered at construction into onDeviceInfoRead and
 * onStatusRead. pairedFlags links devicePaired to the next status reply, so the mounting id is
 * stored once per pairing.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.base.BleDevice
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoBleService
import com.dortaria.mallya.ble.services.standard.device_info.DeviceInformation
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusBleService
import com.dortaria.mallya.ble.util.AutoPairingEvents
import com.dortaria.mallya.eventmanager.services.interfaces.EasylogEventsService
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.eventmanager.sync.InjectionsSyncManager
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.PenModelRepository
import com.dortaria.mallya.utils.LogUtils
import java.util.Date

class EasylogManager(private val injectionsSyncManager: InjectionsSyncManager) : AutoPairingEvents, EasylogEventsService {

    /**
     * Each call subscribes a new receiver, and every later sendBroadcast publishes to the same
     * publisher that receiver is subscribed to.
     */
    override fun registerEventsReceiver(): EasylogEventsReceiver {
        val receiver = EasylogEventsReceiver()
        easylogEventsPublisher.subscribe(receiver)
        return receiver
    }


    override fun pairingFailed(deviceId: String) {
        sendBroadcast(devicePairingFailedBroadcast, deviceId)
    }

    override fun registrationFailed(deviceId: String) {
        sendBroadcast(deviceRegistrationFailedBroadcast, deviceId)
    }

    override fun deviceConnectStart(device: EasylogPeripheral) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} connect starts")
        sendBroadcast(deviceConnectStartBroadcast, device.deviceId)
    }

    override fun deviceConnected(device: EasylogPeripheral) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} connected")
        sendBroadcast(deviceConnectBroadcast, device.deviceId)
    }

    /**
     * Returns "" both when no record exists for the id and when the record's registrationId is
     * null.
     */
    override fun getRegistrationId(deviceId: String): String {
        return easylogRepository.getEasylog(deviceId)?.registrationId ?: ""
    }

    /**
     * The disconnection date is written only for a known record on a paired device. A bond failure
     * publishes bondingFailed first, then the usual disconnect.
     */
    override fun deviceDisconnected(deviceId: String, onPairedDevice: Boolean, reasonCode: Int) {
        LogUtils.d("MALLYA", "Device $deviceId disconnected")

        val easylog = easylogRepository.getEasylog(deviceId)
        if (easylog != null && onPairedDevice) {
            easylogRepository.updateDisconnectionDate(deviceId, Date())
        }

        // Reason code 99 is reported when bonding failed
        if (reasonCode == BleDevice.BOND_FAILURE) {
            sendBroadcast(bondingFailedBroadcast, deviceId)
        }
        sendBroadcast(deviceDisconnectBroadcast, deviceId)
    }

    override fun connectionPendingDisconnection(deviceId: String) {
        LogUtils.d("MALLYA", "Device $deviceId pending connection aborted")
        sendBroadcast(pendingConnectionAbortedBroadcast, deviceId)
    }

    /**
     * An existing record for a re-paired device is reset before the flag is set.
     * deviceConnectionDone and onStatusRead later read that flag.
     */
    override fun devicePaired(device: EasylogPeripheral) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} paired.")

        val easylogEntity = easylogRepository.getEasylog(device.deviceId)
        if (easylogEntity != null) {
            easylogRepository.resetEasylog(device.deviceId)
        }
        pairedFlags[device.deviceId] = true
        sendBroadcast(devicePairedBroadcast, device.deviceId)
    }

    override fun deviceRegistered(device: EasylogPeripheral, registrationId: Long) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} registered.")

        // The pen model is looked up by metaUUID before the record check, but its key is only used
        // when a new record is added.
        val penModelEntity = penModelRepository.getPenModels(listOf(device.metaUUID)).first()
        // Stored as a decimal string, e.g. 42L becomes "42", which getRegistrationId later
        // returns.
        val regId = registrationId.toString()

        val easylogEntity = easylogRepository.getEasylog(device.deviceId)
        if (easylogEntity != null) {
            easylogRepository.updateRegistrationId(device.deviceId, regId)
        } else {
            easylogRepository.addEasylog(device.deviceId, device.deviceAddress(), regId, penModelEntity.penModelPk)
        }

        sendBroadcast(deviceRegisteredBroadcast, device.deviceId)
    }

    override fun deviceConnectionDone(device: EasylogPeripheral) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} connection done.")

        // Each service is nullable, so a missing one is skipped. The timestamp is written before
        // notifications are enabled, and the broadcast goes out before the info read and sync.
        device.configurationBleService?.writeInitialTimestamp(Date())
        device.injectionEventsBleService?.enableNotifying()
        device.powerManagementBleService?.enableNotifying()
        device.errorEventsBleService?.enableNotifying()
        device.traceEventsBleService?.enableNotifying()

        sendBroadcast(deviceConnectionDoneBroadcast, device.deviceId)

        device.deviceInfoBleService?.readDeviceInfo()

        injectionsSyncManager.scheduleSync(device)
        // The status read happens only for devices flagged by devicePaired; its reply is handled
        // by onStatusRead, which clears the flag.
        if (pairedFlags[device.deviceId] == true) {
            device.statusBleService?.readStatus()
        }
    }

    /**
     * Builds, for example for a paired device "A1", {broadcast key → devicePairedBroadcast,
     * deviceIdExtra → "A1"}; LinkedHashMap keeps that key order.
     */
    private fun sendBroadcast(broadcastIdentifier: String, deviceId: String) {
        LinkedHashMap<String, String>().apply {
            // Qualified because the broadcastIdentifier parameter shadows the companion constant;
            // without the prefix the event name would be used as its own key.
            put(EasylogManager.broadcastIdentifier, broadcastIdentifier)
            put(deviceIdExtra, deviceId)
            easylogEventsPublisher.publish(this)
        }
    }

    /**
     * Copies the BLE reading into the entity positionally, so the argument order must follow the
     * entity constructor if either type changes.
     */
    internal fun onDeviceInfoRead(deviceId: String, deviceInformation: DeviceInformation) {
        val deviceInfo = com.dortaria.mallya.entity.DeviceInformation(
                deviceInformation.serialNumber,
                deviceInformation.modelNumber,
                deviceInformation.manufacturerName,
                deviceInformation.hardwareRevision,
                deviceInformation.firmwareRevision,
                deviceInformation.softwareRevision,
                deviceInformation.hardwareSerialNumber)
        easylogRepository.updateDeviceInformation(deviceId, deviceInfo)
    }

    /**
     * Acts only once after pairing. A null currentMountingId is stored as 0, e.g. status with null
     * stores 0. Clearing the flag stops later status reads from overwriting it.
     */
    internal fun onStatusRead(deviceId: String, status: EasylogStatus) {
        if (pairedFlags[deviceId] == true) {
            val mountingId = if (status.currentMountingId != null) {
                checkNotNull(status.currentMountingId)
            } else {
                0
            }

            easylogRepository.updateLatestMountingId(deviceId, mountingId)
            pairedFlags[deviceId] = false
        }
    }

    private val easylogRepository = EasylogRepository()
    private val penModelRepository = PenModelRepository()
    private val easylogEventsPublisher = ServicePublisher()
    /**
     * Keyed by device id. A missing key counts as not paired, since every check compares with
     * true.
     */
    private var pairedFlags = HashMap<String, Boolean>()

    /**
     * These must stay below the repository and pairedFlags declarations, because properties
     * initialize in order and the registered callbacks use them.
     */
    private val deviceInforeceiver = DeviceInfoBleService.register(this::onDeviceInfoRead)
    private val statusReceiver = StatusBleService.register(this::onStatusRead)

    /**
     * broadcastIdentifier and deviceIdExtra are the keys of every published map, and each
     * …Broadcast value is stored under broadcastIdentifier.
     */
    companion object {
        const val intentFilterIdentifier = "com.dortaria.easylogManager.action"
        const val broadcastIdentifier = "com.dortaria.easylogManager.broadcast.key"
        const val deviceIdExtra = "com.dortaria.easylogManager.deviceId"

        const val devicePairedBroadcast = "com.dortaria.easylogManager.broadcast.paired"
        const val devicePairingFailedBroadcast = "com.dortaria.easylogManager.broadcast.pairingFailure"
        const val deviceRegisteredBroadcast = "com.dortaria.easylogManager.broadcast.registered"
        const val deviceRegistrationFailedBroadcast = "com.dortaria.easylogManager.broadcast.registrationFailure"

        const val deviceConnectStartBroadcast = "com.dortaria.easylogManager.broadcast.deviceConnectStart"
        const val deviceConnectBroadcast = "com.dortaria.easylogManager.broadcast.connect"
        const val deviceConnectionDoneBroadcast = "com.dortaria.easylogManager.broadcast.connectionDone"

        const val deviceDisconnectBroadcast = "com.dortaria.easylogManager.broadcast.disconnect"
        const val bondingFailedBroadcast = "com.dortaria.easylogManager.broadcast.bondingFailed"
        const val pendingConnectionAbortedBroadcast = "com.dortaria.easylogManager.broadcast.pendingConnectionAborted"
    }
}
