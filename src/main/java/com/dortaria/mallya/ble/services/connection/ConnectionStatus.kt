package com.dortaria.mallya.ble.services.connection

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUInt
import com.dortaria.mallya.ble.util.DataIntegrityCheckable

/**
 * convenience data representation of a byte array holding connection relevant data
 */
class ConnectionStatus : DataIntegrityCheckable, Parcelable {
    /**
     * actual received connection status from the easylog peripheral
     */
    val state: State

    /**
     * actual error state, either no error or registration failed
     */
    val error: Error

    /**
     * registration id received from the easylog peripheral, 0 if not registered
     */
    val registrationId: Long

    /**
     * the original raw connection status data
     */
    private val data: ByteArray

    /**
     * create a new easylog representation of the given data array
     */
    constructor(data: ByteArray) {
        // The raw bytes are kept whole, including the trailing CRC, so the integrity check and
        // parcelling can reuse them.
        this.data = data

        // Byte 0 is the state and byte 1 is the error. An unknown value makes valueOf return null,
        // and !! then throws. Fewer than two bytes throws an index error.
        this.state = State.valueOf(data[0])!!
        this.error = Error.valueOf(data[1])!!

        // The registration id is parsed from index 2 only when the state is Registered. Otherwise
        // it stays 0 even if more bytes are present.
        registrationId = if (state == State.Registered) {
            data.getUInt(2)
        } else {
            0L
        }
    }

    /**
     * parcelable initialization constructor
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!) {
    }

    /**
     * check whether the stored data has a valid crc
     */
    override fun checkIntegrity(): Boolean {
        // Running the CRC over the message together with its appended CRC yields 0 when the bytes
        // are intact.
        return data.crc16CcittValue() == 0
    }

    /**
     * parcelable implementation, write this object into the parcel
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the raw bytes are written, so unparcelling re-parses them and rebuilds every field.
        parcel.writeByteArray(data)
    }

    /**
     * parcelable implementation, describe this objects content
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * easylog connection status
     */
    enum class State(val raw: Byte) {
        /**
         * paired status
         */
        Paired(0),

        /**
         * registered status
         */
        Registered(1);

        /**
         * static conversion method converting a raw byte to the matching constant,
         * null if none matches
         */
        companion object {
            fun valueOf(value: Byte): State? {
                // Returns null for any byte not listed.
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * easylog connection error status
     */
    enum class Error(val raw: Byte) {
        /**
         * no error
         */
        None(0),

        /**
         * error state indicating that the registration process failed
         */
        RegistrationFailed(1);

        /**
         * static conversion method converting a raw byte to the matching error constant,
         * null if none matches
         */
        companion object {
            fun valueOf(value: Byte): Error? {
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * parcel creator implementation
     */
    companion object CREATOR : Parcelable.Creator<ConnectionStatus> {
        /**
         * This goes through the byte-array constructor, so the same parsing rules and exceptions
         * apply.
         */
        override fun createFromParcel(parcel: Parcel): ConnectionStatus {
            return ConnectionStatus(parcel)
        }

        override fun newArray(size: Int): Array<ConnectionStatus?> {
            return arrayOfNulls(size)
        }
    }
}
