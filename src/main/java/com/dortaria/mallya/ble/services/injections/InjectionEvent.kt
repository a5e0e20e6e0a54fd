/*
 * Parses one notification payload into an injection event: byte 0 holds the event flags, and only
 * when the injection-present bit is set does a variable-length frame follow, whose optional fields
 * are switched on by bits of the injection and extended flag bytes. The init block first computes
 * the expected frame length from those flags, then reads the fields in a fixed order and checks a
 * CRC-16 CCITT over the frame. The raw bytes are kept so that the event can travel through a
 * Parcel and be parsed again on the other side. The CRC and length result is exposed through
 * checkIntegrity.
 */
package com.dortaria.mallya.ble.services.injections

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUByte
import com.dortaria.mallya.ble.extensions.getUInt
import com.dortaria.mallya.ble.extensions.getUShort
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable
import java.util.Date

class InjectionEvent(private val data: ByteArray) : Parcelable, DataIntegrityCheckable {
    /**
     * Starts true, so an event without the injection-present bit counts as intact, with every
     * injection field left null.
     */
    private var crcValid = true

    /**
     * An empty array gives flags built from 0, so no injection fields are parsed.
     */
    val eventFlags = EventFlags(data.firstOrNull() ?: 0.toByte())
    var duid: Long? = null
        private set
    var injectionFlags: InjectionFlags? = null
        private set
    var extendedFlags: ExtendedFlags? = null
        private set
    var timestamp: Date? = null
        private set
    var secondRank: Int? = null
        private set
    var incrementDelivered: Int? = null
        private set
    var incrementSet: Int? = null
        private set
    var orientation: Int? = null
        private set
    var mountingId: Int? = null
        private set

    var pressTimeAfterInjection: Int? = null
        private set

    /**
     * Rebuilds the event from the bytes stored by writeToParcel, so the parsed fields and the CRC
     * result are computed again rather than copied.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    init {
        if (eventFlags.injectionEventPresent) {
            // Checking the length before reading means a truncated frame marks the event invalid
            // instead of reading past the end of the array.
            val frameLength = injectionFrameLength()
            if (frameLength == null || data.size < frameLength) {
                crcValid = false
            } else {
                // Index 0 is the event flags byte, so the injection frame starts at 1.
                var currentIndex = 1
                duid = data.getUInt(currentIndex); currentIndex += 4
                injectionFlags = InjectionFlags(data.getUByte(currentIndex++).toByte())

                if (injectionFlags!!.hasExtendedFlags) extendedFlags = ExtendedFlags(data.getUByte(currentIndex++).toByte())

                // The device sends seconds, and Date takes milliseconds.
                timestamp = data.getUInt(currentIndex).let { Date(it * 1000) }; currentIndex += 4
                secondRank = data.getUShort(currentIndex); currentIndex += 2

                if (injectionFlags!!.incrementDelivered) incrementDelivered = data.getUByte(currentIndex++)
                if (injectionFlags!!.incrementSet) incrementSet = data.getUByte(currentIndex++)
                if (injectionFlags!!.orientationPresent) orientation = data.getUByte(currentIndex++)
                // The mounting id is the only optional field here that takes two bytes; the others
                // take one.
                if (injectionFlags!!.hasMountingId) { mountingId = data.getUShort(currentIndex); currentIndex += 2 }

                if (extendedFlags?.hasPressTimeAfterInjection == true) pressTimeAfterInjection = data.getUByte(currentIndex++)

                // Include the two CRC bytes so a valid frame yields a zero residue
                currentIndex += 2
                if (data.crc16CcittValue(1..currentIndex) != 0) crcValid = false
            }
        }
    }

    private fun injectionFrameLength(): Int? {
        // The 6 bytes are the event flags, the four-byte DUID and the injection flags, which puts
        // the injection flags at index 5.
        var length = 6
        if (data.size < length) return null
        val flags = InjectionFlags(data[5])
        var extended: ExtendedFlags? = null
        if (flags.hasExtendedFlags) {
            if (data.size < length + 1) return null
            extended = ExtendedFlags(data[length++])
        }
        // Adds the four-byte timestamp and the two-byte second rank, then the optional fields,
        // then two CRC bytes; with only incrementDelivered and orientationPresent set, the length
        // is 6 + 6 + 1 + 1 + 2 = 16.
        length += 6
        if (flags.incrementDelivered) length++
        if (flags.incrementSet) length++
        if (flags.orientationPresent) length++
        if (flags.hasMountingId) length += 2
        if (extended?.hasPressTimeAfterInjection == true) length++
        return length + 2
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) { parcel.writeByteArray(data) }

    override fun describeContents(): Int = 0
    override fun checkIntegrity(): Boolean = crcValid

    class EventFlags(rawValue : Byte) {
        val badRequest = rawValue.readBooleanBit(0)
        val injectionEventPresent = rawValue.readBooleanBit(1)
        val firstInjectionEvent = rawValue.readBooleanBit(2)
        val lastInjectionEvent = rawValue.readBooleanBit(3)
    }

    class InjectionFlags(rawValue : Byte) {
        val complete = rawValue.readBooleanBit(0)
        val incrementDelivered = rawValue.readBooleanBit(1)
        val incrementSet = rawValue.readBooleanBit(2)
        val orientationPresent = rawValue.readBooleanBit(3)
        val hasMountingId = rawValue.readBooleanBit(4)
        val algoParamsAboveConfidentialLevel = rawValue.readBooleanBit(5)
        val priming = rawValue.readBooleanBit(6)
        val hasExtendedFlags = rawValue.readBooleanBit(7)
    }

    class ExtendedFlags(rawValue : Byte) {
        val hasPressTimeAfterInjection = rawValue.readBooleanBit(0)
    }

    /**
     * Android's Parcelable mechanism looks up a static field named CREATOR, which this companion
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<InjectionEvent> {
        override fun createFromParcel(parcel: Parcel): InjectionEvent = InjectionEvent(parcel)
        override fun newArray(size: Int): Array<InjectionEvent?> = arrayOfNulls(size)
    }
}
