/*
 * Checks how `InjectionsSyncManager` asks a pen for its injections. The stored duids 0, 1 and 3
 * leave a gap at 2. A sync first asks for everything after the highest stored duid. When the bulk
 * answer ends, it asks for each missing duid alone, until that duid arrives or the pen answers
 * without it. Each request is written encrypted to the injection event request characteristic, so
 * the test decrypts the recorded writes with the pen's key and seed and compares them with
 * expected frames.
 */
package com.dortaria.mallya.eventmanager.sync

import com.dortaria.mallya.ble.RecordingBleWrapper
import com.dortaria.mallya.ble.connectedPen
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.database.DatabaseManager
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.repository.realm.PenModelRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class InjectionsSyncManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The id expected for the pen advertising bytes 1, 2, 3 and 4, so the stored rows and the pen
     * refer to the same device.
     */
    private val deviceId = "04030201"

    /**
     * Builds an expected frame: the given bytes followed by their CRC-16/CCITT, as the manager's
     * writes are compared after decryption.
     */
    private fun request(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }.let { it + it.crc16Ccitt() }

    @Test
    fun afterTheBulkAnswerEachMissingDuidIsAskedForUntilReceived() {
        DatabaseManager(context, context.assets).start()
        // The pen row needs an existing pen model, taken from the bundled database by its metadata
        // UUID.
        val penModelPk = PenModelRepository().getPenModels(listOf("EF11")).first().penModelPk
        EasylogRepository().addEasylog(deviceId, "AA:BB:CC:DD:EE:FF", "7", penModelPk)
        // Stores duids 0, 1 and 3, leaving 2 missing and making 3 the highest stored duid.
        listOf(0L, 1L, 3L).forEach { duid ->
            InjectionRepository().addInjection(duid, "7", deviceId, 1, Date(), 0, 4, null, true, false, true, false)
        }
        // The key and seed are set before the pen is built, so its writes can be decrypted below.
        val keystore = AndroidCryptoKeystore().apply {
            setKey(ByteArray(16) { it.toByte() }, deviceId, context)
            setSeed(ByteArray(16) { 1 }, deviceId)
        }
        val wrapper = RecordingBleWrapper()
        // The pen exposes only the injection events service, with the request and events
        // characteristics the sync uses.
        val pen = connectedPen(
            context, keystore, wrapper, byteArrayOf(1, 2, 3, 4),
            mapOf(EasylogPeripheral.injectionEventsServiceUUID to listOf(EasylogPeripheral.injectionEventRequestCrtUUID, EasylogPeripheral.injectionEventsCrtUUID))
        )
        val syncManager = InjectionsSyncManager()
        // Rebuilt from every write so far on each call, so its size counts all the requests sent
        // since the start. It also checks that each write went to the request characteristic.
        fun requestsSent() = wrapper.writes.map { (uuid, data) ->
            assertEquals(EasylogPeripheral.injectionEventRequestCrtUUID, uuid)
            data.decrypted(pen)!!.toList()
        }

        // On connection: everything after the last stored duid.
        syncManager.scheduleSync(pen)
        // The bulk request carries 4, one past the highest stored duid 3, behind the leading byte
        // 0x01.
        assertEquals(listOf(request(0x01, 4, 0, 0, 0).toList()), requestsSent())

        // The bulk answer ends: the hole at duid 2 is asked for alone.
        syncManager.onInjectionReceived(deviceId, null, false)
        // The single request carries the missing duid 2, behind the leading byte 0x00.
        assertArrayEquals(request(0x00, 2, 0, 0, 0), requestsSent()[1].toByteArray())
        assertTrue(syncManager.isSyncInjection(deviceId, 2))

        // Once it arrives the sync is over.
        syncManager.onInjectionReceived(deviceId, 2, true)
        // Receiving duid 2 ends the sync without another write, so the count stays at two.
        assertEquals(2, requestsSent().size)
        assertFalse(syncManager.isSyncInjection(deviceId, 2))

        // A pen that no longer holds a missing duid answers without one: that duid is not asked for again.
        syncManager.scheduleSync(pen)
        syncManager.onInjectionReceived(deviceId, null, false)
        assertEquals(4, requestsSent().size)
        // This answer carries no duid while its flag is true, and the manager then drops duid 2
        // without a fifth request.
        syncManager.onInjectionReceived(deviceId, null, true)
        assertEquals(4, requestsSent().size)
        assertFalse(syncManager.isSyncInjection(deviceId, 2))
    }
}
