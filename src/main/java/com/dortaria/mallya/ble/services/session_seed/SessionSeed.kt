/*
 * Wraps a raw session-seed frame. The first byte selects a seed type, and a 16-byte seed is
 * extracted only when the CRC passes and that type is Seed128. Only the raw bytes are parceled, so
 * a parceled copy is parsed again when it arrives.
 */
package com.dortaria.mallya.ble.services.session_seed

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.util.DataIntegrityCheckable

class SessionSeed(private val data: ByteArray): Parcelable,
        DataIntegrityCheckable {

    /**
     * An empty array throws here, and an unknown type byte yields null, which leaves seed unset.
     */
    private val type = SeedType.valueOf(data[0])
    lateinit var seed : ByteArray

    init {
        if(data.crc16CcittValue() == 0 && type == SeedType.Seed128) {
            // Bytes 1 through 16 give 128 bits, and an array shorter than 17 bytes throws.
            seed = data.copyOfRange(1, 17)
        }
    }

    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    override fun checkIntegrity(): Boolean = data.crc16CcittValue() == 0

    enum class SeedType(val raw: Byte) {
        Seed128(0);

        companion object {
            fun valueOf(value: Byte) = SeedType.values().find { it.raw == value }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SessionSeed> {
        override fun createFromParcel(parcel: Parcel): SessionSeed {
            return SessionSeed(parcel)
        }

        override fun newArray(size: Int): Array<SessionSeed?> {
            return arrayOfNulls(size)
        }
    }
}
