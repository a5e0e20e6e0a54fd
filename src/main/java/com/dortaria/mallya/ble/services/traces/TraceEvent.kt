/*
 * Parses one trace record from the device into typed fields and carries its raw bytes across
 * Parcel boundaries. The constructor checks the CRC first and parses only if it passes. The record
 * is a flags byte followed by duid, timestamp, secondRank and code at fixed offsets. Code maps the
 * two-byte raw value onto event kinds, falling back to Unknown, and Flags splits the first byte
 * into bits. Parcelling writes only the bytes, so the receiving side runs the same check and parse
 * again.
 */
package com.dortaria.mallya.ble.services.traces

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUInt
import com.dortaria.mallya.ble.extensions.getUShort
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable
import java.util.Date

class TraceEvent(private val data: ByteArray) : Parcelable, DataIntegrityCheckable {

    /**
     * Rebuilds the event from the bytes written by writeToParcel; a null array read from the
     * parcel throws.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    /**
     * Raw values are not contiguous: 22 and 23 have no entry, warnings start at 20001 and debug
     * events at 40001.
     */
    enum class Code(val raw: Int) {
        NotReadyToBeginInjection(0),
        EasylogReadyInjSeq(1),
        SwitchOff(2),
        StartCharging(3),
        StopCharging(4),
        ChargerPlugged(5),
        ChargerUnplugged(6),
        DoseSettingStarted(7),
        InjectionStarted(8),
        InjectionFinished(9),
        KnobWaitingZero(10),
        EasylogNotWellAssembled(11),
        BatteryEmpty(12),
        BatteryLow(13),
        BatteryNoMoreLow(14),
        BatteryFull(15),
        LinkLossAlertLevelSet(16),
        RtcHasBeenSet(17),
        AutocalibrationStarted(18),
        AutocalibrationFinished(19),
        DeviceBodyMounted(20),
        DeviceBodyUnmounteded(21),
        IasWriteable(24),
        IasNotWriteable(25),
        CalibrationCanBeStarted(26),
        CalibrationCannotBeStarted(27),
        CalibrationRequestIgnored(28),
        IasRequestIgnored(29),
        WarningMagnetOverflow(20001),
        WarningSettingDuringInjection(20003),
        WarningUnderZero(20005),
        WarningManualCalibration(20006),
        WarningFactoryReset(20007),
        DebugWakeUp(40001),
        DebugStartSleeping(40002),
        DebugPowerOn(40003),
        DebugPinReset(40004),
        DebugCpuLockReset(40005),
        DebugWatchdogReset(40006),
        DebugSoftReset(40007),
        DebugGpioReset(40008),
        DebugLpcompReset(40009),
        DebugDebugInterfaceReset(40010),
        DebugNfcReset(40011),
        DebugPowerFailureReset(40012),
        Unknown(0xFFFF);

        companion object {

            /**
             * Searches all entries in order and returns null for a value with no entry, such as
             * 22, which the parser then turns into Unknown.
             */
            fun valueOf(value: Int): Code? = values().find { it.raw == value }
        }

        // Returns 0 for every code, so no bytes after the code field are ever read.
        fun associatedValueByteCount() = 0
    }

    /**
     * Only bits 0 to 3 of the byte are read; higher bits are ignored.
     */
    class Flags(rawValue: Byte) {
        val badRequest = rawValue.readBooleanBit(0)
        val traceEventPresent = rawValue.readBooleanBit(1)
        val firstTraceEvent = rawValue.readBooleanBit(2)
        val lastTraceEvent = rawValue.readBooleanBit(3)
    }

    lateinit var flags: Flags
        private set

    var rawCode: Int? = null
        private set

    var code: Code? = null
        private set

    var secondRank: Int? = null
        private set

    var duid: Long? = null
        private set

    var timestamp: Date? = null
        private set

    private var associatedValue: ByteArray? = null

    private var crcValid = true

    init {
        // The CRC covers bytes 1 to the end, as for injection events. Otherwise every field stays
        // unset and flags is never initialised, so call checkIntegrity() before reading flags.
        if (data.crc16CcittValue(1..data.count()) != 0) {
            crcValid = false
        } else {
            var index: Int
            flags = Flags(data[0])

            // When the flag is set, the fields follow at fixed offsets: duid at 1, timestamp at 5,
            // secondRank at 9 and code at 11, and each index step matches the field's width.
            if (flags.traceEventPresent) {
                index = 1

                duid = data.getUInt(index)
                index += 4

                // The device value is multiplied by 1000 to give the milliseconds Date expects, so
                // 60 becomes one minute after the epoch.
                val timestampValue = data.getUInt(index) * 1000
                timestamp = Date(timestampValue)
                index += 4

                secondRank = data.getUShort(index)
                index += 2

                rawCode = data.getUShort(index)
                // A raw value with no match still gives a non-null code, Unknown, while rawCode
                // keeps the device value for logging.
                code = Code.valueOf(rawCode!!) ?: Code.Unknown
                index += 2

                val associatedValueByteCount = code!!.associatedValueByteCount()
                if (associatedValueByteCount > 0) {
                    associatedValue = data.copyOfRange(index, index + associatedValueByteCount)
                }
            } else {
                // With no event present, these fields get zero values instead of staying null, and
                // only rawCode stays null.
                duid = 0L
                secondRank = 0
                timestamp = Date(0)
                code = Code.Unknown
            }
        }
    }

    override fun checkIntegrity(): Boolean {
        return crcValid
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the raw bytes are stored; the constructor recomputes every parsed field when the
        // event is read back.
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TraceEvent> {
        override fun createFromParcel(parcel: Parcel): TraceEvent {
            return TraceEvent(parcel)
        }

        override fun newArray(size: Int): Array<TraceEvent?> {
            return arrayOfNulls(size)
        }
    }
}
