/*
 * Discovers, connects and registers EasylogPeripheral devices over BLE, in one of two modes:
 * pairing mode, which takes any device close enough, or auto-connect mode, which accepts only
 * devices whose advertised identifier resolves to a known id. A connection runs through
 * startPairing, onDeviceDiscovered, connect, onDeviceConnected and onServicesDiscovered, which
 * subscribes to connection status. onConnectionStatusCallback then registers the device or reads
 * its session seed, and onSessionSeedCallback finishes the connection and restarts scanning. Only
 * one connection is pending at a time, tracked by pendingConnectDeviceId, where the empty string
 * means none. Results reach pairingEventsHandler through posts to the main looper.
 */
package com.dortaria.mallya.ble.util

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.dortaria.mallya.ble.base.BleDevice
import com.dortaria.mallya.ble.base.BleScanManager
import com.dortaria.mallya.ble.base.BleScanManagerWrapper
import com.dortaria.mallya.ble.base.BleScannerWrapperImpl
import com.dortaria.mallya.ble.base.BleWrapper
import com.dortaria.mallya.ble.base.PeripheralCallback
import com.dortaria.mallya.ble.base.PeripheralScanCallback
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.peripheral.EasylogPeripheralBuilder
import com.dortaria.mallya.ble.peripheral.NordicBleWrapper
import com.dortaria.mallya.ble.services.configuration.BleOrder
import com.dortaria.mallya.ble.services.connection.ConnectionService
import com.dortaria.mallya.ble.services.connection.ConnectionStatus
import com.dortaria.mallya.ble.services.session_seed.SessionSeed
import com.dortaria.mallya.ble.services.session_seed.SessionSeedService
import com.dortaria.mallya.utils.LogUtils
import java.util.Timer
import java.util.TimerTask

/**
 * Implements both callback interfaces so the scan manager and each peripheral report discovery,
 * connection and service events back into this controller.
 */
class AutoPairingController(
    private val applicationContext: Context,
    lifecycleOwner: LifecycleOwner,
    private val scanLauncher: AutoPairingScanLauncher = AutoPairingScanLauncher(applicationContext, lifecycleOwner)
) : PeripheralScanCallback<EasylogPeripheral>, PeripheralCallback {

    /**
     * Known device ids with keys in the keystore; the auto-connect scan matches advertisements
     * only against these.
     */
    private val autoConnectIds: ArrayList<String> = ArrayList()
    /**
     * Every device callback ignores ids other than this one, and connect() starts nothing while it
     * is non-empty.
     */
    private var pendingConnectDeviceId: String = ""
    /**
     * Devices keyed by deviceId; outside pairing mode, scanning continues only while some
     * auto-connect id is missing from these keys.
     */
    val bleDevices = HashMap<String, EasylogPeripheral>()
    private var connectionHandlerThread: Handler? = null
    private var connectionTimeoutTimer: Timer? = null
    private var sessionSeedBroadcastReceiver: Subscriber? = null
    private var connectionServiceBroadcastReceiver: Subscriber? = null
    /**
     * While true, any close device is connected and a Paired status triggers registration; it is
     * cleared after a session seed arrives.
     */
    var pairingMode = false
    /**
     * Set only by stopScan; while true, startPairing just stops the scan.
     */
    private var scanLocked = false

    var pairingEventsHandler: AutoPairingEvents? = null

    private val keystore: ICryptoKeystore = AndroidCryptoKeystore()
    private val bleScanManager: BleScanManagerWrapper<EasylogPeripheral> = BleScanManager(applicationContext)

    /**
     * Casts the hardware object to BluetoothDevice, so any other type throws ClassCastException.
     */
    private val wrapperFactory: (Any) -> BleWrapper<out Any> = { hwDevice: Any -> NordicBleWrapper(hwDevice as BluetoothDevice) }

    init {
        // The builder receives this controller as PeripheralCallback, and the manager receives it
        // as scan callback.
        bleScanManager.load(
            EasylogPeripheralBuilder(wrapperFactory, this, keystore),
            this,
            BleScannerWrapperImpl(applicationContext)
        )

        // The first lambda restarts scanning; the second stops it, locking when asked to leave
        // pairing mode.
        scanLauncher.register(
            { startPairing() },
            { shouldExitPairingMode -> stopScan(shouldExitPairingMode) },
        )
    }

    /**
     * Replaces the whole list rather than merging, then loads keys for exactly these ids.
     */
    fun setAutoConnectIdentifiers(ids: List<String>) {
        autoConnectIds.clear()
        autoConnectIds.addAll(ids)
        keystore.loadKeys(autoConnectIds.toTypedArray(), applicationContext)
    }

    private fun setOnAutoConnect(deviceId: String) {
        // Adds the id only if absent, so auto-connect ids stay free of duplicates.
        val index = autoConnectIds.indexOf(deviceId)
        if(index == -1) {
            autoConnectIds.add(deviceId)
        }
    }

    /**
     * Entries stay in bleDevices after disconnect() is called. The connection timer is cancelled
     * and scanning stays locked, so the disconnections that follow start no new scan.
     */
    fun release() {
        connectionTimeoutTimer?.cancel()
        stopScan(true)
        for (connector in bleDevices.values) {
            connector.disconnect()
        }
        connectionServiceBroadcastReceiver?.unsubscribe()
        sessionSeedBroadcastReceiver?.unsubscribe()
    }

    /**
     * Status from the ConnectionService subscription; only the pending device, if still in
     * bleDevices, is handled, and errors other than None and RegistrationFailed are dropped.
     */
    private fun onConnectionStatusCallback(deviceId: String, status: ConnectionStatus) {
        LogUtils.d("MALLYA", "Connection state changed: ${status.state}")
        if (pendingConnectDeviceId == deviceId) {
            val device = bleDevices[deviceId]
            if (device != null) {
                when (status.error) {
                    ConnectionStatus.Error.None -> handleConnectionStateChanged(device, status.state, status.registrationId)
                    ConnectionStatus.Error.RegistrationFailed -> {
                        LogUtils.d("MALLYA", "RegistrationFailed")

                        // Clearing the pending id lets connect() accept another device, but this
                        // device is not disconnected here.
                        if(pendingConnectDeviceId == deviceId) pendingConnectDeviceId = ""

                        Handler(Looper.getMainLooper()).post {
                            pairingEventsHandler?.registrationFailed(deviceId)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun handleConnectionStateChanged(
        device: EasylogPeripheral,
        state: ConnectionStatus.State,
        registrationId: Long
    ) {
        val deviceId = device.deviceId
        when (state) {
            ConnectionStatus.State.Paired -> {
                // Registers only new devices during pairing mode; ids already known are left as
                // they are.
                if (pairingMode && !autoConnectIds.contains(deviceId)) {
                    // Auto Register
                    register(device)
                }
            }
            ConnectionStatus.State.Registered -> {
                val startActivityRegistrationId = pairingEventsHandler?.getRegistrationId(deviceId)

                // Disconnects when there is no handler (null) or it returns a non-empty id that
                // differs. Example: handler "42" and registrationId 42 proceed, "" accepts any id,
                // "7" against 42 disconnects.
                if (startActivityRegistrationId == null || (startActivityRegistrationId.isNotEmpty() && startActivityRegistrationId != registrationId.toString())) {
                    pairingEventsHandler?.deviceDisconnected(deviceId, false, BleDevice.BOND_FAILURE)
                    device.disconnect()
                } else {
                    Handler(Looper.getMainLooper()).post {
                        pairingEventsHandler?.deviceRegistered(device, registrationId)
                    }

                    // Replaces any earlier subscription so a single session-seed listener is
                    // active.
                    sessionSeedBroadcastReceiver?.unsubscribe()
                    sessionSeedBroadcastReceiver = SessionSeedService.register(::onSessionSeedCallback)
                    device.sessionSeedService?.readSessionSeed()
                }
            }
            else -> {}
        }
    }

    private fun register(device: EasylogPeripheral) {
        val deviceId = device.deviceId
        // A null key (no service or failed register) means nothing is stored and no event is sent.
        val key = device.connectionService?.register()
        if (key != null) {
            keystore.setKey(key, deviceId, applicationContext)
            setOnAutoConnect(deviceId)
            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.devicePaired(device)
            }
        }
    }

    private fun register(uniqueId: String): Boolean {
        if (pendingConnectDeviceId == uniqueId) {
            val device = bleDevices[uniqueId]
            if (device != null) {
                register(device)
                return true
            }
        }
        return false
    }

    private fun onSessionSeedCallback(deviceId: String, sessionSeed: SessionSeed) {
        if(pendingConnectDeviceId == deviceId) {
            // Cancelling the timeout keeps the connection open past 60 s.
            connectionTimeoutTimer?.cancel()

            keystore.setSeed(sessionSeed.seed, deviceId)

            connectionServiceBroadcastReceiver?.unsubscribe()
            sessionSeedBroadcastReceiver?.unsubscribe()

            LogUtils.d("MALLYA", "Session seed received")

            if(pendingConnectDeviceId == deviceId) pendingConnectDeviceId = ""
            // Assumes the device is still in bleDevices; a missing entry throws here.
            val device = bleDevices[deviceId]!!
            device.paired = true

            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.deviceConnectionDone(device)
            }

            // Pairing mode ends after the first completed connection, so startPairing resumes
            // auto-connect scanning, which stops again once every known id is connected.
            pairingMode = false

            startPairing()
        }
    }

    fun unpair(deviceId: String) {
        val device = bleDevices[deviceId]

        // The factory reset is sent only to a connected, paired device, but the id and key are
        // removed in every case.
        if (device != null && device.paired) {
            bleDevices[deviceId]?.configurationBleService?.sendBleOrder(
                BleOrder(
                    BleOrder.Command.FactoryReset
                )
            )
        }

        autoConnectIds.remove(deviceId)
        keystore.removeKey(deviceId, applicationContext)
    }

    fun startPairing() {
        // In pairing mode it always scans; otherwise only while an auto-connect id is missing.
        // Example: ids [A, B] with bleDevices {A} scans, while {A, B} stops. It also needs no lock
        // and the launcher reporting the scan available.
        if (!scanLocked
            && ((!pairingMode && !bleDevices.keys.containsAll(autoConnectIds)) || pairingMode)
            && scanLauncher.isScanAvailable()) {
            LogUtils.d("MALLYA", "Start scan")
            Handler(Looper.getMainLooper()).post {
                bleScanManager.stopScan()
                // The second argument is true exactly when not in pairing mode.
                bleScanManager.scan(
                    EasylogPeripheral.getServiceDataHeaderUUID(),
                    !pairingMode
                )
            }
        } else {
            // This branch stops the scan synchronously instead of posting.
            bleScanManager.stopScan()
        }
    }

    fun stopScan(lock: Boolean = false) {
        LogUtils.d("MALLYA", "Stop scan")
        // Every call overwrites the lock, so a plain stopScan() also unlocks scanning.
        scanLocked = lock
        Handler(Looper.getMainLooper()).post {
            bleScanManager.stopScan()
        }
    }

    fun unlockScan() {
        scanLocked = false
    }

    fun closePendingConnection() {
        LogUtils.d("MALLYA", "Close pending connections")
        connectionHandlerThread?.removeCallbacksAndMessages(null)
        connectionHandlerThread = null
        // The pending id is cleared before the disconnect, so onDeviceDisconnected reports
        // deviceDisconnected but not connectionPendingDisconnection.
        if (pendingConnectDeviceId != "") {
            val deviceId = pendingConnectDeviceId
            pendingConnectDeviceId = ""
            connectionTimeoutTimer?.cancel()
            Handler(Looper.getMainLooper()).post {
                bleDevices[deviceId]?.disconnect()
            }
        }
    }

    /**
     * Treats bytes 0–1 of advertisedUniqueId as a hash prefix and bytes 2–3 as random input; the
     * first known id whose encrypted random starts with that prefix is adopted. An identifier
     * shorter than 4 bytes makes copyOfRange throw.
     */
    private fun resolvableUniqueIdConnection(device: EasylogPeripheral) {
        var deviceId: String? = null
        for(id in autoConnectIds) {
            val prefix  = device.advertisedUniqueId.copyOfRange(0, 2)
            // A null encryption result becomes an empty array, which never equals the 2-byte
            // prefix, so that id is skipped.
            val hash = buildHashIdentifier(id, device.advertisedUniqueId.copyOfRange(2, 4))
                ?.take(2)?.toByteArray() ?: byteArrayOf()

            if (prefix.contentEquals(hash)) {
                deviceId = id
                break
            }
        }

        // Without a match, nothing is reported and no connection starts.
        if (deviceId != null) {
            device.deviceId = deviceId

            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.deviceConnectStart(device)
            }
            connect(device)
        }
    }

    private fun buildHashIdentifier(id: String, random: ByteArray): ByteArray? {
        val keystore = ResolvableIdKeystore(keystore)
        val cryptoProvider = ResolvableIdCryptoProvider(keystore, id)
        // Builds a 16-byte block with the random bytes first and zeros after.
        val input = ByteArray(16).apply { random.copyInto(this) }
        return input.encrypted(cryptoProvider)
    }

    override fun onDeviceDiscovered(device: EasylogPeripheral) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} discovered")

        // Pairing mode accepts negative txPower with rssi above -90 (-70 passes, -95 does not);
        // auto mode takes non-negative txPower. In pairing mode deviceConnectStart is posted even
        // when connect() then refuses a second device.
        if (pairingMode && device.txPower < 0 && device.rssi > -90) {
            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.deviceConnectStart(device)
            }
            connect(device)
        } else if(!pairingMode && pendingConnectDeviceId == "" && device.txPower >= 0) {
            resolvableUniqueIdConnection(device)
        }
    }

    private fun connect(device: EasylogPeripheral) {
        if(pendingConnectDeviceId == "") {
            pendingConnectDeviceId = device.deviceId
            // Any stale entry is marked unpaired and replaced by the newly discovered object.
            bleDevices[device.deviceId]?.paired = false
            bleDevices.remove(device.deviceId)
            bleDevices[device.deviceId] = device

            // Disconnects after 60000 ms (60 s) unless the seed callback or a disconnect cancels
            // the timer first. A timer left by an earlier connection is cancelled here.
            connectionTimeoutTimer?.cancel()
            connectionTimeoutTimer = Timer().apply {
                schedule(
                    object : TimerTask() {
                        override fun run() {
                            bleDevices[device.deviceId]?.disconnect()
                        }
                    },
                    60000
                )
            }
            // Also clears scanLocked, since stopScan defaults to false.
            stopScan()
            device.connect()
        }
    }

    override fun onDeviceConnected(device: BleDevice) {
        if (pendingConnectDeviceId == device.deviceId) {
            if (bleDevices.containsKey(device.deviceId)) {
                // Stores the callback's instance, casting it; an object of another type throws.
                bleDevices[device.deviceId] = device as EasylogPeripheral
            }
            val d = bleDevices[device.deviceId]

            if (d != null) {
                Handler(Looper.getMainLooper()).post {
                    pairingEventsHandler?.deviceConnected(d)
                }
            }

            d?.discoverServices()

        }
    }

    override fun onDeviceDisconnected(deviceId: String, reason: Int) {
        LogUtils.d("MALLYA", "Auto-pairing controller onDeviceDisconnected")
        val device = bleDevices[deviceId]

        // Read before clearing paired, so the event reports whether the device had finished a
        // connection.
        val deviceWasRegistered = device != null && device.paired
        device?.paired = false

        if (device != null) {
            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.deviceDisconnected(deviceId, deviceWasRegistered, reason)
            }
        }

        if (pendingConnectDeviceId == deviceId) {
            connectionTimeoutTimer?.cancel()
            pendingConnectDeviceId = ""
            Handler(Looper.getMainLooper()).post {
                pairingEventsHandler?.connectionPendingDisconnection(deviceId)
            }
        }
        bleDevices.remove(deviceId)
        // Removing the entry first lets startPairing see the id as missing and scan for it again.
        startPairing()
    }

    override fun onServicesDiscovered(device: BleDevice) {
        LogUtils.d("MALLYA", "Device ${device.deviceId} services discovered")
        if (pendingConnectDeviceId == device.deviceId) {
            if (bleDevices.containsKey(device.deviceId)) {
                bleDevices[device.deviceId] = device as EasylogPeripheral
            }
            val d = bleDevices[device.deviceId]
            LogUtils.d("MALLYA", "Services discovered on controller: $device")
            connectionServiceBroadcastReceiver?.unsubscribe()
            // Subscribes before enabling notifications and reading status, so the first status
            // update reaches onConnectionStatusCallback.
            connectionServiceBroadcastReceiver = ConnectionService.register(::onConnectionStatusCallback)

            d?.connectionService?.enableNotifying()
            d?.connectionService?.readStatus()
        }
    }

}
