/*
 * Holds the device's sound setting as one byte whose bit 0 is the mute flag. It is built either
 * from a flag or from received bytes whose CRC is checked on construction. It writes itself to a
 * Parcel as that byte plus its CRC, so unparcelling goes back through the same byte parser and CRC
 * check.
 */
package com.dortaria.mallya.ble.services.configuration

import android.os.Parcel
import android.os.Parcelable
import com.dortaria.mallya.ble.extensions.crc16Ccitt
import com.dortaria.mallya.ble.extensions.crc16CcittValue
import com.dortaria.mallya.ble.extensions.getUByte
import com.dortaria.mallya.ble.extensions.readBooleanBit
import com.dortaria.mallya.ble.util.DataIntegrityCheckable

class SoundConfiguration : Parcelable, DataIntegrityCheckable {
    lateinit var config: Config
        private set
    private var validCrc: Boolean = true

    constructor(mute: Boolean) {
        config = Config(mute)
    }

    /**
     * When the CRC fails, config stays uninitialised and validCrc is false, so callers must check
     * checkIntegrity before touching config or getData.
     */
    constructor(data: ByteArray) {
        if (data.crc16CcittValue() == 0) {
            config = Config(data.getUByte(0).toByte())
        } else {
            validCrc = false
        }
    }

    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    override fun checkIntegrity(): Boolean = validCrc

    class Config {
        var mute: Boolean = false
        private set

        constructor(mute: Boolean) {
            this.mute = mute
        }

        constructor(rawValue: Byte) {
            mute = rawValue.readBooleanBit(0)
        }

        /**
         * Mute true gives 0x01 and false gives 0x00, which Config(rawValue) decodes back through
         * bit 0.
         */
        fun rawValue(): Byte {
            var value: Byte = 0x00
            // bit 0 holds the mute flag
            value = ((if (mute) 1 else 0) shl 0 or value.toInt()).toByte()
            return value
        }
    }

    fun getData(): ByteArray {
        return ByteArray(1) { _ -> config.rawValue() }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(this.getData().let { it + it.crc16Ccitt() })
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SoundConfiguration> {
        override fun createFromParcel(parcel: Parcel): SoundConfiguration {
            return SoundConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<SoundConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
