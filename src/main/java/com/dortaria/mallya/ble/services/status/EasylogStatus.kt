/*
 * Parses a decrypted status payload into flags, permissions, state and optional readings, and
 * carries the raw bytes through a Parcel. The constructor first computes a CRC-16/CCITT value over
 * the whole array, and fields are filled only if that value is zero. The fixed layout is two bytes
 * of context flags, two bytes of permissions and one state byte, followed by optional temperature,
 * orientation and mounting id in that order. Parceling stores only the raw bytes, so the receiving
 * side parses them again.
 */
package com.dortaria.mallya.ble.services.status

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getByte
import com.dortaria.mallya.ble.extensions.getUByte
import com.dortaria.mallya.ble.extensions.getUShort
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable

open class EasylogStatus(
        private val data: ByteArray
) : Parcelable, DataIntegrityCheckable {

    /**
     * Rebuilds from the bytes stored by writeToParcel, so the CRC check and parsing run again.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    open class Permissions(rawValue: Short) {

        val iasWriteable      = rawValue.readBooleanBit( 0)
        val calibrationCanBeStarted  = rawValue.readBooleanBit( 1)
    }

    class ContextFlags(rawValue: Short) {

        val temperaturePresent      = rawValue.readBooleanBit( 0)
        val orientationPresent      = rawValue.readBooleanBit( 1)
        val knobNotCorrectlyAssembled  = rawValue.readBooleanBit( 2)
        val deviceBodyMounted           = rawValue.readBooleanBit( 3)
        val rtcUnset                = rawValue.readBooleanBit( 4)
        val currentMountingIdPresent = rawValue.readBooleanBit( 5)
    }

    enum class InternalState(val raw: Int) {
        NotReadyToBeginInjection(0),
        ReadyToBeginInjection(1),
        DoseSettingInProgress(2),
        InjectionInProgress(3),
        KnobWaitingZero(4),
        AutoCalibration(5),
        OffsetRequireRefresh(6),
        ErrorDetected(7);

        companion object {
            /**
             * Returns null for any value outside 0..7 rather than throwing.
             */
            fun valueOf(value: Int): InternalState? {
                return InternalState.values().find { it.raw == value }
            }
        }
    }



    lateinit var contextFlags : ContextFlags
        private set
    lateinit var permissions : Permissions
        private set
    lateinit var internalState : InternalState
        private set
    var temperature : Byte? = null
        private set
    var orientation : Byte? = null
        private set
    var currentMountingId : Int? = null
        private set

    private var crcValid = true

    override fun checkIntegrity(): Boolean {
        return crcValid
    }

    init {
        // On a mismatch every lateinit field stays unset, and reading one throws. Callers must
        // check checkIntegrity first.
        crcValid = data.crc16CcittValue() == 0

        if (crcValid) {
            contextFlags = ContextFlags(
            data.getUShort(
                    0
            ).toShort()
            )
            permissions = Permissions(data.getUShort(2).toShort())

            // An unknown state byte leaves internalState uninitialized even though the CRC passed.
            InternalState.valueOf(data.getUByte(4))?.let { internalState = it }

            // Optional fields start at byte 5, and each present field moves the index on. For
            // example, with temperature absent and orientation present, orientation is read from
            // byte 5 and a mounting id would start at byte 6.
            var index = 5
            if (contextFlags.temperaturePresent) {
                temperature = data.getByte(index)
                index += 1
            }

            if (contextFlags.orientationPresent) {
                orientation = data.getByte(index)
                index += 1
            }

            if (contextFlags.currentMountingIdPresent) {
                // The mounting id is read as an unsigned 16-bit value. It is the last field, so
                // the index is not advanced.
                currentMountingId = data.getUShort(index)
            }
        }

    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EasylogStatus> {
        override fun createFromParcel(parcel: Parcel): EasylogStatus {
            return EasylogStatus(parcel)
        }

        override fun newArray(size: Int): Array<EasylogStatus?> {
            return arrayOfNulls(size)
        }
    }
}
