/*
 * Checks how `EasylogManager` records pairing and registration. Two simulated pens are paired and
 * registered one after the other, each building on the same bundled database. The test then checks
 * the stored rows, the slot number each pen takes, the registration id lookup, and the order in
 * which the events receiver was called.
 */
package com.dortaria.mallya.eventmanager.services.impl

import android.os.Looper
import com.dortaria.mallya.ble.RecordingBleWrapper
import com.dortaria.mallya.ble.connectedPen
import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.database.DatabaseManager
import com.dortaria.mallya.eventmanager.sync.InjectionsSyncManager
import com.dortaria.mallya.repository.realm.EasylogRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EasylogManagerTest {

    /**
     * The Robolectric application serves both as the database's context and as the source of its
     * assets.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun openBundledDatabase() {
        // The repositories used below read this database, so it is started again before each test.
        DatabaseManager(context, context.assets).start()
    }

    /**
     * Each call builds a connected pen that records its BLE traffic, advertises the given bytes
     * and exposes no services.
     */
    private fun pen(vararg advertised: Byte) =
        connectedPen(context, AndroidCryptoKeystore(), RecordingBleWrapper(), advertised, emptyMap())

    @Test
    fun aPairedAndRegisteredPenIsStoredInTheFirstFreeSlot() {
        // The manager is built with a fresh `InjectionsSyncManager`; only pairing and registration
        // are exercised here.
        val manager = EasylogManager(InjectionsSyncManager())
        val events = mutableListOf<String>()
        // Events are recorded as strings, so both their order and the pen id each one carries can
        // be checked at once.
        manager.registerEventsReceiver().apply {
            onDevicePaired = { events += "paired $it" }
            onDeviceRegistered = { events += "registered $it" }
        }

        val first = pen(1, 2, 3, 4)
        manager.devicePaired(first)
        manager.deviceRegistered(first, 42L)
        val second = pen(5, 6, 7, 8)
        manager.devicePaired(second)
        manager.deviceRegistered(second, 43L)
        // Drains the main looper so that any storage or callback the manager posts there has run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The id looked up is the one expected for the pen advertising bytes 1, 2, 3 and 4.
        val stored = EasylogRepository().getEasylog("04030201")!!
        assertEquals("42", stored.registrationId)
        // The address comes from `connectedPen`, which both pens share.
        assertEquals("AA:BB:CC:DD:EE:FF", stored.uuid)
        // The first pen takes number 0 and the second takes 1, the lowest numbers free at each
        // pairing.
        assertEquals(0, stored.number)
        // The stored pen model's metadata UUIDs include "EF11".
        assertTrue(stored.penModel!!.metasUUID.contains("EF11"))
        assertEquals(1, EasylogRepository().getEasylog("08070605")!!.number)
        assertEquals("42", manager.getRegistrationId("04030201"))
        // An unknown pen yields an empty string rather than null.
        assertEquals("", manager.getRegistrationId("unknown"))
        assertEquals(
            listOf("paired 04030201", "registered 04030201", "paired 08070605", "registered 08070605"),
            events
        )
    }
}
