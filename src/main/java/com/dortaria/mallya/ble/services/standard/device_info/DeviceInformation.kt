/*
 * Holds seven device information strings and implements Parcelable so that the object can be
 * written to a Parcel and rebuilt from it.
 */
package com.dortaria.mallya.ble.services.standard.device_info

import android.os.Parcel
import android.os.Parcelable

class DeviceInformation(
    val serialNumber: String,
    val modelNumber: String,
    val hardwareRevision: String,
    val firmwareRevision: String,
    val softwareRevision: String,
    val manufacturerName: String,
    val hardwareSerialNumber: String
): Parcelable {

    /**
     * Reads the strings in exactly the order writeToParcel writes them; changing either order
     * would swap fields. A null string throws on !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialNumber)
        parcel.writeString(modelNumber)
        parcel.writeString(hardwareRevision)
        parcel.writeString(firmwareRevision)
        parcel.writeString(softwareRevision)
        parcel.writeString(manufacturerName)
        parcel.writeString(hardwareSerialNumber)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR by name to rebuild instances. newArray returns an array of the
     * given size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<DeviceInformation> {
        override fun createFromParcel(parcel: Parcel): DeviceInformation {
            return DeviceInformation(parcel)
        }

        override fun newArray(size: Int): Array<DeviceInformation?> {
            return arrayOfNulls(size)
        }
    }
}
