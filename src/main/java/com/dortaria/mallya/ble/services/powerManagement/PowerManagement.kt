/*
 * Parses a power-management frame into status flags and an optional battery level, and reports its
 * CRC result through DataIntegrityCheckable. Parsing happens only when the CRC passes, so callers
 * should check checkIntegrity before reading flags.
 */
package com.dortaria.mallya.ble.services.powerManagement

import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUByte
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable

class PowerManagement(data: ByteArray): DataIntegrityCheckable {

    private var crcValid = true
    lateinit var flags: PMFlags
        private set
    var batteryLevel: Int? = null
        private set

    init {
        // A frame passes only when crc16CcittValue over the whole array is zero. If it fails,
        // flags stays uninitialised and reading it throws, while batteryLevel stays null.
        crcValid = data.crc16CcittValue() == 0
        if(crcValid) {
            val rawFlags = data.getUByte(0).toByte()
            flags = PMFlags(rawFlags)
            if(flags.batteryLevelPresent) batteryLevel = data.getUByte(1)
        }
    }

    override fun checkIntegrity(): Boolean = crcValid

    class PMFlags(rawValue: Byte) {

        val lowBattery = rawValue.readBooleanBit( 0)

        val batteryCharging = rawValue.readBooleanBit( 1)

        val chargerPlugged = rawValue.readBooleanBit( 2)

        val batteryFull = rawValue.readBooleanBit( 3)

        val batteryLevelPresent = rawValue.readBooleanBit( 4)

    }

}
