/*
 * Realm entity holding a device's identity strings: serial and hardware serial numbers, model,
 * manufacturer and three revision strings. The no-arg constructor, which Realm uses to build
 * objects, draws a random UUID key and blanks every field. The seven-argument constructor runs it
 * first, then overwrites all seven strings. Because each instance gets a fresh key, saving two
 * objects that describe the same device yields two rows.
 */
package com.dortaria.mallya.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.UUID

open class DeviceInformation() : RealmObject() {

    /**
     * Set only in init; the private setter keeps callers from replacing the generated key.
     */
    @PrimaryKey
    @Required
    var deviceInformationPk = ""
        private set

    @Required
    var serialNumber = ""
        set(serialNumber) {
            field = serialNumber
        }

    @Required
    var modelNumber = ""
        set(modelNumber) {
            field = modelNumber
        }

    @Required
    var manufacturerName = ""
        set(manufacturerName) {
            field = manufacturerName
        }

    @Required
    var hardwareRevision = ""
        set(hardwareRevision) {
            field = hardwareRevision
        }

    @Required
    var firmwareRevision = ""
        set(firmwareRevision) {
            field = firmwareRevision
        }

    @Required
    var softwareRevision = ""
        set(softwareRevision) {
            field = softwareRevision
        }

    @Required
    var hardwareSerialNumber = ""
        set(hardwareSerialNumber) {
            field = hardwareSerialNumber
        }

    init {
        deviceInformationPk = UUID.randomUUID().toString()
        serialNumber = ""
        modelNumber = ""
        manufacturerName = ""
        hardwareRevision = ""
        firmwareRevision = ""
        softwareRevision = ""
        hardwareSerialNumber = ""
    }

    constructor(serialNumber: String,
                modelNumber: String,
                manufacturerName: String,
                hardwareRevision: String,
                firmwareRevision: String,
                softwareRevision: String,
                hardwareSerialNumber: String) : this() {
        this.serialNumber = serialNumber
        this.modelNumber = modelNumber
        this.manufacturerName = manufacturerName
        this.hardwareRevision = hardwareRevision
        this.firmwareRevision = firmwareRevision
        this.softwareRevision = softwareRevision
        this.hardwareSerialNumber = hardwareSerialNumber
    }
}
