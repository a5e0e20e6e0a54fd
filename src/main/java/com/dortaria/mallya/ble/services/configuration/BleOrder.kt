/*
 * Encodes a configuration command as the single raw byte written to the device, and looks up a
 * command from a raw byte.
 */
package com.dortaria.mallya.ble.services.configuration

class BleOrder(private val command: Command) {
    enum class Command(val raw: Byte) {
        StartAutoCalibration(0x00),
        FactoryReset(0x01);

        companion object {
            fun valueOf(value: Byte): Command? {
                return values().firstOrNull { value == it.raw }
            }
        }
    }

    fun getData(): ByteArray {
        return ByteArray(1) { _ -> command.raw }
    }
}
