// The Easylog pen: a device that cannot be had here, so this simulated pen stands in for it (host
// stand-in, test scope; used by the start and the tests). It speaks ../shared/PROTOCOL.md on
// Robolectric's Bluetooth shadows, answering from its own state with its own CRC and AES code (no
// app class is used), so that the app's own Bluetooth stack runs against it unchanged:
// - it advertises service data under its meta UUID (EF11 by default) every second while near and
//   not connected: in pairing mode its plain unique id with a negative TX power; once registered
//   the resolvable id [h0 h1 r0 r1] (h = AES(PBKDF2(key), IV, [r0 r1 0..]) first 2 bytes), TX power 0;
// - it accepts bonding (ShadowPenDevice) and the GATT connection, exposes the services of PROTOCOL
//   section 3 and answers reads and writes (ShadowPenGatt, both in PenShadows.kt);
// - it keeps its key, regId (stable until it registers again), injection events, status and power.
//
// What a run can do with it:
//   val pen = SimulatedPen(context).near()        // in range, advertising (registered pens only)
//   pen.pairingMode()                              // the button pressed: advertises for pairing
//   pen.refuseRegistration = true                  // answers a registration with RegistrationFailed
//   pen.refuseBonding = true                       // fails every bonding
//   pen.registered(key, regId)                     // a pen already registered to a phone
//   pen.inject(units)                              // a new injection event (indicated if connected)
//   pen.status(state = 1, flags = ..., mountingId = 1)   // internal state read from e3a1
//   pen.power(level = 80, charging = false, plugged = false, low = false)  // notified on e341
//   pen.trace(code), pen.error(code)               // trace/error events (indicated if subscribed)
//   pen.away()                                     // out of range: stops advertising, link lost
// What it records: key, regId, injections, muted, orders (e392 commands), alerts (e321 levels),
// clock (last time written on e391/e394), connected.
package com.dortaria.mallya.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SimulatedPen(
    private val context: Context,
    val uniqueId: ByteArray = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66),
    val meta: String = "EF11",
    val address: String = "C0:FF:EE:00:00:01"
) {
    class Injection(val duid: Long, val units: Int, val date: Date, val mountingId: Int, val priming: Boolean)
    class Event(val duid: Long, val code: Int, val date: Date)

    /** The id the app gives this pen: its unique id in reversed uppercase hex. */
    val id: String = uniqueId.reversed().joinToString("") { "%02X".format(it) }

    var refuseRegistration = false
    var refuseBonding = false
    var key: ByteArray? = null
        private set
    var regId = 0L
        private set
    val injections = mutableListOf<Injection>()
    val traces = mutableListOf<Event>()
    val errors = mutableListOf<Event>()
    var muted = false
        private set
    val orders = mutableListOf<Int>()
    val alerts = mutableListOf<Int>()
    var clock: Date? = null
        private set
    val connected: Boolean get() = gatt != null

    private var inRange = false
    private var pairing = false
    private var statusFlags = 0x29 // temperature, body mounted, mounting id
    private var permissions = 0x01 // IAS writeable
    private var internalState = 1 // Ready
    private var mountingId = 1
    private var powerFlags = 0x10 // level present
    private var level = 80
    private var nextRegId = 1L

    private val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also {
        Shadow.extract<ShadowPenDevice>(it).pen = this
        shadowOf(it).setGattConnectionInterceptor(::onConnect)
    }
    private var gatt: BluetoothGatt? = null
    private var seed: ByteArray? = null
    private val subscribed = mutableSetOf<UUID>()
    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()

    // region What a run does

    fun near() = apply {
        if (!inRange) {
            inRange = true
            handler.post(advertising)
        }
    }

    fun away() = apply {
        inRange = false
        handler.removeCallbacks(advertising)
        gatt?.let {
            gatt = null
            shadowOf(it).notifyDisconnection(address)
        }
    }

    fun pairingMode() = apply { pairing = true }

    fun registered(key: ByteArray, regId: Long) = apply {
        this.key = key
        this.regId = regId
        nextRegId = regId + 1
    }

    fun inject(units: Int, date: Date = Date(), mountingId: Int = this.mountingId, priming: Boolean = false) = apply {
        val injection = Injection(injections.size.toLong(), units, date, mountingId, priming)
        injections += injection
        indicate(INJECTION_EVENTS, encrypted(injectionFrame(injection, 0x0E)))
    }

    fun status(state: Int = internalState, flags: Int = statusFlags, permissions: Int = this.permissions, mountingId: Int = this.mountingId) = apply {
        internalState = state
        statusFlags = flags
        this.permissions = permissions
        this.mountingId = mountingId
    }

    fun power(level: Int = this.level, low: Boolean = false, charging: Boolean = false, plugged: Boolean = false) = apply {
        this.level = level
        powerFlags = 0x10 or (if (low) 1 else 0) or (if (charging) 2 else 0) or (if (plugged) 4 else 0)
        notify(POWER, encrypted(powerFrame()))
    }

    fun trace(code: Int) = apply {
        val event = Event(traces.size.toLong(), code, Date())
        traces += event
        indicate(TRACE_EVENTS, encrypted(eventFrame(event, 0x0E)))
    }

    fun error(code: Int) = apply {
        val event = Event(errors.size.toLong(), code, Date())
        errors += event
        indicate(ERROR_EVENTS, encrypted(eventFrame(event, 0x0E)))
    }

    // endregion

    // region Radio

    private val advertising: Runnable = object : Runnable {
        override fun run() {
            if (!inRange) return
            if (gatt == null) advertise()
            handler.postDelayed(this, 1000)
        }
    }

    private fun advertise() {
        val payload: ByteArray
        val txPower: Int
        if (pairing) {
            payload = uniqueId
            txPower = -8
        } else {
            val key = key ?: return
            val random = ByteArray(2).also { SecureRandom().nextBytes(it) }
            val hash = aes("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, derivedKey(key), RESOLVABLE_IV, random + ByteArray(14))
            payload = hash.copyOfRange(0, 2) + random
            txPower = 0
        }
        val uuid = meta.toInt(16)
        val bytes = byteArrayOf(2, 0x01, 0x06, (3 + payload.size).toByte(), 0x16, uuid.toByte(), (uuid shr 8).toByte()) +
            payload + byteArrayOf(2, 0x0A, txPower.toByte())
        val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -55, SystemClock.elapsedRealtimeNanos())
        val scanner = adapter.bluetoothLeScanner ?: return
        for (scan in shadowOf(scanner).activeScans.toList()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    internal fun bond() {
        if (!inRange) return
        device.bondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING)
        handler.postDelayed({
            device.bondState(BluetoothDevice.BOND_BONDING, if (refuseBonding) BluetoothDevice.BOND_NONE else BluetoothDevice.BOND_BONDED)
        }, 200)
    }

    private fun BluetoothDevice.bondState(previous: Int, state: Int) {
        shadowOf(this).setBondState(state)
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, this)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
    }

    private fun onConnect(gatt: BluetoothGatt) {
        if (!inRange || this.gatt != null) return
        this.gatt = gatt
        Shadow.extract<ShadowPenGatt>(gatt).pen = this
        seed = null
        subscribed.clear()
        characteristics.clear()
        SERVICES.forEach { (service, chars) ->
            val gattService = BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            chars.forEach { (char, properties) ->
                val characteristic = BluetoothGattCharacteristic(uuid(char), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                    characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                gattService.addCharacteristic(characteristic)
                characteristics[characteristic.uuid] = characteristic
            }
            shadowOf(gatt).addDiscoverableService(gattService)
        }
        handler.postDelayed({ if (this.gatt == gatt) shadowOf(gatt).notifyConnection(address) }, 50)
    }

    internal fun onDisconnect(gatt: BluetoothGatt) {
        if (this.gatt == gatt) this.gatt = null
    }

    /** The answer to a read, or null when the pen has none (no key or seed yet). */
    internal fun onRead(characteristic: BluetoothGattCharacteristic): ByteArray? {
        return when (short(characteristic.uuid)) {
            CONNECTION_STATUS -> if (pairing || key == null) plain(byteArrayOf(0, 0)) else plain(byteArrayOf(1, 0) + le32(regId))
            SESSION_SEED -> ByteArray(16).also { SecureRandom().nextBytes(it); seed = it }.let { plain(byteArrayOf(0) + it) }
            STATUS -> encrypted(statusFrame())
            POWER -> encrypted(powerFrame())
            SOUND -> encrypted(plain(byteArrayOf(if (muted) 1 else 0)))
            TIMESTAMP -> encrypted(plain(le32((clock ?: Date()).time / 1000)))
            in DEVICE_INFORMATION -> encrypted(deviceInformation(short(characteristic.uuid)).toByteArray())
            else -> null
        }
    }

    internal fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val uuid = short(characteristic.uuid)
        if (uuid == REGISTRATION) return register(value)
        val data = decrypted(value) ?: return
        if (uuid == ALERT_LEVEL) { alerts += data[0].toInt(); return }
        if (crc(data) != 0) return
        val command = data[0].toInt()
        when (uuid) {
            INITIAL_TIMESTAMP, TIMESTAMP -> clock = Date(le32(data, 0) * 1000)
            SOUND -> muted = command and 1 == 1
            ORDER -> {
                orders += command
                if (command == 1) { key = null; regId = 0 } // factory reset
            }
            INJECTION_REQUEST -> answer(INJECTION_EVENTS, command, data, injections.map { it.duid }) { it, flags -> injectionFrame(injections[it.toInt()], flags) }
            TRACE_REQUEST -> answer(TRACE_EVENTS, command, data, traces.map { it.duid }) { it, flags -> eventFrame(traces[it.toInt()], flags) }
            ERROR_REQUEST -> answer(ERROR_EVENTS, command, data, errors.map { it.duid }) { it, flags -> eventFrame(errors[it.toInt()], flags) }
        }
    }

    internal fun onSubscribe(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Any nonzero byte written to the descriptor counts as a subscription, so enabling
        // notifications and enabling indications are not told apart. Under the Bluetooth standard,
        // the client characteristic configuration descriptor enables notifications with bit 0 and
        // indications with bit 1, each on its own.
        if (value.any { it.toInt() != 0 }) subscribed += characteristic.uuid else subscribed -= characteristic.uuid
    }

    private fun register(value: ByteArray) {
        if (value.size != 20 || crc(value) != 0 || value[0].toInt() != 0) return
        if (refuseRegistration) return indicate(CONNECTION_STATUS, plain(byteArrayOf(0, 1)))
        key = value.copyOfRange(2, 18)
        regId = nextRegId++
        pairing = false
        indicate(CONNECTION_STATUS, plain(byteArrayOf(1, 0) + le32(regId)))
    }

    /** OneX (0): the one event, FromDuid (1): every event from the duid on, DeleteAll (2): nothing sent. */
    private fun answer(uuid: Int, command: Int, data: ByteArray, duids: List<Long>, frame: (Long, Int) -> ByteArray) {
        if (command == 2) return
        val asked = le32(data, 1)
        val sent = duids.filter { if (command == 0) it == asked else it >= asked }
        if (sent.isEmpty()) return indicate(uuid, encrypted(byteArrayOf(0x0C) + crcBytes(byteArrayOf())))
        sent.forEachIndexed { index, duid ->
            indicate(uuid, encrypted(frame(duid, 0x02 or (if (index == 0) 0x04 else 0) or (if (index == sent.size - 1) 0x08 else 0))))
        }
    }

    /**
     * Indications and notifications take the same path through send, and no confirmation from the
     * phone is awaited. In Bluetooth Low Energy, the client must acknowledge an indication before
     * the server may send the next one, while a notification needs no acknowledgement.
     */
    private fun indicate(uuid: Int, value: ByteArray?) = send(uuid, value)

    private fun notify(uuid: Int, value: ByteArray?) = send(uuid, value)

    private fun send(uuid: Int, value: ByteArray?) {
        val gatt = gatt ?: return
        val characteristic = characteristics[uuid(uuid)] ?: return
        if (value == null || characteristic.uuid !in subscribed) return
        handler.post {
            if (this.gatt == gatt) {
                characteristic.value = value
                shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
            }
        }
    }

    // endregion

    // region Frames (PROTOCOL.md section 3)

    private fun injectionFrame(injection: Injection, flags: Int): ByteArray {
        val injectionFlags = 0x01 or 0x04 or 0x10 or (if (injection.priming) 0x40 else 0) // complete, incrementSet, mountingId
        val payload = le32(injection.duid) + byteArrayOf(injectionFlags.toByte()) + le32(injection.date.time / 1000) + le16(0) +
            byteArrayOf(injection.units.toByte()) + le16(injection.mountingId)
        return byteArrayOf(flags.toByte()) + plain(payload)
    }

    private fun eventFrame(event: Event, flags: Int): ByteArray =
        byteArrayOf(flags.toByte()) + plain(le32(event.duid) + le32(event.date.time / 1000) + le16(0) + le16(event.code))

    private fun statusFrame(): ByteArray {
        var frame = le16(statusFlags) + le16(permissions) + byteArrayOf(internalState.toByte())
        if (statusFlags and 0x01 != 0) frame += byteArrayOf(22)
        if (statusFlags and 0x02 != 0) frame += byteArrayOf(0)
        if (statusFlags and 0x20 != 0) frame += le16(mountingId)
        return plain(frame)
    }

    private fun powerFrame() = plain(byteArrayOf(powerFlags.toByte(), level.toByte()))

    private fun deviceInformation(uuid: Int) = when (uuid) {
        0xE351 -> "Simulated pen maker"
        0xE352 -> "Easylog $meta"
        0xE353 -> id
        0xE354 -> "HW 1"
        0xE355 -> "FW 1.0.0"
        0xE356 -> "SW 1.0.0"
        else -> "HS-$id"
    }

    // endregion

    // region CRC-16/CCITT-FALSE, little-endian integers, AES (PROTOCOL.md section 0)

    private fun crc(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return crc
    }

    private fun crcBytes(data: ByteArray) = crc(data).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }

    private fun plain(frame: ByteArray) = frame + crcBytes(frame)

    private fun le32(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }

    private fun le16(value: Int) = ByteArray(2) { (value shr (8 * it)).toByte() }

    private fun le32(data: ByteArray, at: Int) = (0..3).fold(0L) { acc, i -> acc or ((data[at + i].toLong() and 0xFF) shl (8 * i)) }

    private fun encrypted(data: ByteArray): ByteArray? {
        val key = key ?: return null
        val seed = seed ?: return null
        return aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, seed, data)
    }

    private fun decrypted(data: ByteArray): ByteArray? {
        val key = key ?: return null
        val seed = seed ?: return null
        return try { aes("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, seed, data) } catch (e: Exception) { null }
    }

    private fun aes(transformation: String, mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance(transformation).run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    /** PBKDF2-HMAC-SHA256 (one block), with the salt and count the phone's keystore shares with the pen. */
    private fun derivedKey(key: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        var u = mac.doFinal(DERIVATION_SALT + byteArrayOf(0, 0, 0, 1))
        val result = u.copyOf()
        repeat(DERIVATION_ITERATIONS - 1) {
            u = mac.doFinal(u)
            for (i in result.indices) result[i] = (result[i].toInt() xor u[i].toInt()).toByte()
        }
        return result.copyOf(16)
    }

    // endregion

    companion object {
        private val DERIVATION_SALT = "com.dortaria.mallya.resolvableId".toByteArray()
        private const val DERIVATION_ITERATIONS = 1000
        private val RESOLVABLE_IV = "7b20e5e814b24166cc621ac2a84a39eb".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val CONNECTION_STATUS = 0xE301
        private const val REGISTRATION = 0xE302
        private const val SESSION_SEED = 0xE311
        private const val ALERT_LEVEL = 0xE321
        private const val POWER = 0xE341
        private val DEVICE_INFORMATION = 0xE351..0xE357
        private const val INJECTION_REQUEST = 0xE361
        private const val INJECTION_EVENTS = 0xE362
        private const val TRACE_REQUEST = 0xE371
        private const val TRACE_EVENTS = 0xE372
        private const val ERROR_REQUEST = 0xE381
        private const val ERROR_EVENTS = 0xE382
        private const val TIMESTAMP = 0xE391
        private const val ORDER = 0xE392
        private const val SOUND = 0xE393
        private const val INITIAL_TIMESTAMP = 0xE394
        private const val STATUS = 0xE3A1

        private const val READ_WRITE = PROPERTY_READ or PROPERTY_WRITE

        /** Services and their characteristics with their properties (PROTOCOL.md section 3). */
        private val SERVICES: Map<Int, Map<Int, Int>> = mapOf(
            0xE300 to mapOf(CONNECTION_STATUS to (PROPERTY_READ or PROPERTY_INDICATE), REGISTRATION to PROPERTY_WRITE),
            0xE310 to mapOf(SESSION_SEED to PROPERTY_READ),
            0xE320 to mapOf(ALERT_LEVEL to PROPERTY_WRITE),
            0xE340 to mapOf(POWER to (PROPERTY_READ or PROPERTY_NOTIFY)),
            0xE350 to DEVICE_INFORMATION.associateWith { PROPERTY_READ },
            0xE360 to mapOf(INJECTION_REQUEST to PROPERTY_WRITE, INJECTION_EVENTS to PROPERTY_INDICATE),
            0xE370 to mapOf(TRACE_REQUEST to PROPERTY_WRITE, TRACE_EVENTS to PROPERTY_INDICATE),
            0xE380 to mapOf(ERROR_REQUEST to PROPERTY_WRITE, ERROR_EVENTS to PROPERTY_INDICATE),
            0xE390 to mapOf(TIMESTAMP to READ_WRITE, ORDER to PROPERTY_WRITE, SOUND to READ_WRITE, INITIAL_TIMESTAMP to PROPERTY_WRITE),
            0xE3A0 to mapOf(STATUS to PROPERTY_READ)
        )

        private fun uuid(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

        private fun short(uuid: UUID) = (uuid.mostSignificantBits shr 32).toInt() and 0xFFFF
    }
}
