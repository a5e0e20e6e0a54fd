/*
 * Decodes one error-event record from a decrypted byte array: byte 0 holds flag bits, and when the
 * event-present flag is set, bytes 1 to 12 hold an id, a timestamp in seconds, a rank and a code.
 * The raw array is the only state written to a Parcel, so unparcelling runs the CRC check and the
 * parse again.
 */
package com.dortaria.mallya.ble.services.errors

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUInt
import com.dortaria.mallya.ble.extensions.getUShort
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable
import java.util.Date

class ErrorEvent(private val data: ByteArray) : Parcelable, DataIntegrityCheckable {

    /**
     * Maps the 16-bit code read at offset 11, and valueOf returns null for any value not listed,
     * which init replaces with Unknown.
     */
    enum class Code(val raw: Int) {
        Unknown         (0x00),
        Fake            (0x01);

        fun associatedValueByteCount(): Int {
            return 0
        }

        companion object {
            fun valueOf(value: Int): Code? {
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * Reads bit positions 0 to 3 of the flags byte through readBooleanBit, and higher bits are
     * ignored.
     */
    class Flags(rawValue: Byte) {
        val badRequest              = rawValue.readBooleanBit(0)
        val errorEventPresent       = rawValue.readBooleanBit(1)
        val firstErrorEvent         = rawValue.readBooleanBit(2)
        val lastErrorEvent          = rawValue.readBooleanBit(3)
    }

    /**
     * Rebuilds the event from the array written by writeToParcel and parses it again, and the !!
     * throws if the parcel holds a null array.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!) {
    }

    /**
     * Becomes false only when the CRC check in init fails, and checkIntegrity reports it for
     * DataIntegrityCheckable.
     */
    private var crcValid: Boolean = true
    override fun checkIntegrity(): Boolean {
        return crcValid
    }

    lateinit var flags: Flags
        private set
    var duid: Long? = null
        private set
    var timestamp: Date? = null
        private set
    var secondRank: Int? = null
        private set
    var rawCode: Int? = null
        private set
    var code: Code? = null
        private set
    private var associatedValue: ByteArray? = null

    init {
        crcValid = true
        // If the CRC over bytes 1 to the end is non-zero, flags stays uninitialised and every other
        // field stays null, so callers must check checkIntegrity() before reading flags.
        if (data.crc16CcittValue(IntRange(1, data.size)) != 0) {
            crcValid = false
        } else {
            flags = Flags(data[0])
            if (flags.errorEventPresent) {
                duid = data.getUInt(1)
                // The unsigned 32-bit seconds value is scaled to milliseconds, so 60 gives
                // Date(60000), one minute after the epoch.
                timestamp = Date(data.getUInt(5) * 1000L)
                secondRank = data.getUShort(9)
                rawCode = data.getUShort(11)
                // rawCode keeps the value as read while code falls back to Unknown, so raw 5 gives
                // rawCode 5 and code Unknown.
                code = Code.valueOf(rawCode!!) ?: Code.Unknown
                val associatedValueByteCount = code!!.associatedValueByteCount()
                if (associatedValueByteCount > 0) {
                    associatedValue = data.copyOfRange(13, 13 + associatedValueByteCount)
                }
            } else {
                // Without an event the fields get zero defaults instead of null, though rawCode
                // stays null.
                duid = 0
                secondRank = 0
                timestamp = Date(0)
                code = Code.Unknown
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the raw bytes are stored, and the flags argument is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(data)
    }

    companion object CREATOR : Parcelable.Creator<ErrorEvent> {
        override fun createFromParcel(parcel: Parcel): ErrorEvent {
            return ErrorEvent(parcel)
        }

        override fun newArray(size: Int): Array<ErrorEvent?> {
            return arrayOfNulls(size)
        }
    }
}
