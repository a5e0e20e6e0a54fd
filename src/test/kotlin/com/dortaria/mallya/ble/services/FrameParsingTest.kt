/*
 * Feeds hand-built byte frames to the device message parsers and checks both the decoded fields
 * and checkIntegrity. Most frames end with the CRC of every byte before it, high byte first. The
 * event frames, injection and trace, instead start with a flags byte that the CRC leaves out, and
 * eventFrame builds them that way. Multi-byte numbers in the payloads are written low byte first.
 * corrupted changes one byte covered by the CRC, to show each check catches a change.
 */
package com.dortaria.mallya.ble.services

import android.os.Parcel
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.services.configuration.SoundConfiguration
import com.dortaria.mallya.ble.services.connection.ConnectionStatus
import com.dortaria.mallya.ble.services.injections.InjectionEvent
import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.traces.TraceEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FrameParsingTest {

    /**
     * Takes Ints so values above 127, such as 0xE8, can be written. toByte keeps the low 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Flags byte, then the payload followed by the CRC of the payload alone (event frames). */
    private fun eventFrame(flags: Int, payload: ByteArray) = bytes(flags) + payload + payload.crc16Ccitt()

    /**
     * Works on a copy and adds one to byte 1, which lies inside the CRC-covered bytes of every
     * frame it is used on here.
     */
    private fun corrupted(frame: ByteArray) = frame.copyOf().apply { this[1] = (this[1] + 1).toByte() }

    @Test
    fun connectionStatus() {
        // A state byte, an error byte, then the CRC of those two, high byte first.
        val paired = ConnectionStatus(bytes(0x00, 0x00, 0x1D, 0x0F))
        assertTrue(paired.checkIntegrity())
        assertEquals(ConnectionStatus.State.Paired, paired.state)
        assertEquals(ConnectionStatus.Error.None, paired.error)

        // The four bytes after the state and error bytes read low byte first as 1, and the last
        // two are the CRC.
        val registered = ConnectionStatus(bytes(0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x3D, 0x04))
        assertTrue(registered.checkIntegrity())
        assertEquals(ConnectionStatus.State.Registered, registered.state)
        assertEquals(1L, registered.registrationId)

        // An error byte of 1 decodes as RegistrationFailed.
        val failed = ConnectionStatus(bytes(0x00, 0x01, 0x0D, 0x2E))
        assertEquals(ConnectionStatus.Error.RegistrationFailed, failed.error)

        // Only the last CRC byte differs from the paired frame, and that is enough to fail the
        // check.
        assertFalse(ConnectionStatus(bytes(0x00, 0x00, 0x1D, 0x0E)).checkIntegrity())
    }

    @Test
    fun injectionEvent() {
        // duid 7, complete + incrementSet + mountingId, 1000 s, rank 3, 12 increments, mounting 0x0102
        val frame = eventFrame(0x0E, bytes(7, 0, 0, 0, 0x15, 0xE8, 0x03, 0, 0, 3, 0, 12, 0x02, 0x01))

        val event = InjectionEvent(frame)
        assertTrue(event.checkIntegrity())
        assertTrue(event.eventFlags.firstInjectionEvent && event.eventFlags.lastInjectionEvent)
        assertEquals(7L, event.duid)
        assertTrue(event.injectionFlags!!.complete)
        // 1000 seconds become Date(1_000_000) because Date counts milliseconds.
        assertEquals(Date(1_000_000L), event.timestamp)
        assertEquals(12, event.incrementSet)
        assertEquals(0x0102, event.mountingId)

        // The change hits the first duid byte, inside the payload the CRC covers.
        assertFalse(InjectionEvent(corrupted(frame)).checkIntegrity())
        // Dropping the last payload byte and both CRC bytes makes the check return false rather
        // than throw.
        assertFalse(InjectionEvent(frame.copyOf(frame.size - 3)).checkIntegrity())
    }

    @Test
    fun powerManagement() {
        // low battery + charging + level present, 20 %
        val frame = bytes(0x13, 20).let { it + it.crc16Ccitt() }

        // Here the CRC covers the flags byte too, unlike the event frames.
        val power = PowerManagement(frame)
        assertTrue(power.checkIntegrity())
        assertTrue(power.flags.lowBattery && power.flags.batteryCharging)
        // Charging is set while chargerPlugged stays false, so the two flags decode independently.
        assertFalse(power.flags.chargerPlugged)
        assertEquals(20, power.batteryLevel)

        assertFalse(PowerManagement(corrupted(frame)).checkIntegrity())
    }

    @Test
    fun easylogStatus() {
        // temperature + mounting id present, IAS writeable + calibration allowed, ready, 25 °C, 0x0102
        val frame = bytes(0x21, 0x00, 0x03, 0x00, 1, 25, 0x02, 0x01).let { it + it.crc16Ccitt() }

        val status = EasylogStatus(frame)
        assertTrue(status.checkIntegrity())
        assertTrue(status.permissions.iasWriteable && status.permissions.calibrationCanBeStarted)
        assertEquals(EasylogStatus.InternalState.ReadyToBeginInjection, status.internalState)
        assertEquals(25.toByte(), status.temperature)
        // The frame carries no orientation bytes, so that optional field stays null.
        assertNull(status.orientation)
        // The bytes 0x02 then 0x01, read low byte first, give 0x0102.
        assertEquals(0x0102, status.currentMountingId)

        assertFalse(EasylogStatus(corrupted(frame)).checkIntegrity())
    }

    @Test
    fun traceEventCrcCoversTheBytesAfterTheFlags() {
        // duid 5, 60 s, rank 0, code 8 (InjectionStarted)
        val frame = eventFrame(0x0E, bytes(5, 0, 0, 0, 60, 0, 0, 0, 0, 0, 8, 0))

        val trace = TraceEvent(frame)
        assertTrue(trace.checkIntegrity())
        assertEquals(TraceEvent.Code.InjectionStarted, trace.code)
        assertEquals(5L, trace.duid)

        // An empty payload passes, because the CRC appended is the CRC of no bytes.
        assertTrue(TraceEvent(eventFrame(0x00, bytes())).checkIntegrity())
        assertFalse(TraceEvent(corrupted(frame)).checkIntegrity())
    }

    @Test
    fun soundConfigurationComesBackWholeFromAParcel() {
        val parcel = Parcel.obtain()
        SoundConfiguration(true).writeToParcel(parcel, 0)
        // Reading must start from position 0, since writing leaves the position at the end.
        parcel.setDataPosition(0)

        val rebuilt = SoundConfiguration.createFromParcel(parcel)
        assertTrue(rebuilt.checkIntegrity())
        // The rebuilt object passes its integrity check and keeps the mute setting.
        assertTrue(rebuilt.config.mute)
    }
}
