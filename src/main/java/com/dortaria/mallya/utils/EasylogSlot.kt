/*
 * Parcelable enum of two slots, each tied to a raw byte. writeToParcel stores that byte, and
 * CREATOR reads it back and maps it to its constant through valueOf(Byte).
 */
package com.dortaria.mallya.utils

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
enum class EasylogSlot(val raw: Byte) : Parcelable {

    A(0x00), B(0x01);

    constructor(parcel: Parcel) : this(parcel.readByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(raw)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Returns null for a byte that matches no slot, for example 0x02.
         */
        fun valueOf(value: Byte): EasylogSlot? = values().firstOrNull {
            it.raw == value
        }

        @JvmField
        val CREATOR: Parcelable.Creator<EasylogSlot> = object : Parcelable.Creator<EasylogSlot> {

            // The !! throws NullPointerException if the parcel holds a byte matching no slot.
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readByte())!!

            override fun newArray(size: Int): Array<EasylogSlot?> = arrayOfNulls(size)
        }
    }
}
