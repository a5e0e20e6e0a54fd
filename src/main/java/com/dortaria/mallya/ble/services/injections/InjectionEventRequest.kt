/*
 * Builds a request payload: one command byte, followed by the DUID for OneInjection and FromDuid,
 * while DeleteAll sends only the byte; the sending service appends the CRC and encrypts it.
 */
package com.dortaria.mallya.ble.services.injections

import com.dortaria.mallya.ble.extensions.appendValue

class InjectionEventRequest(val command: Command, val duid: Int? = null) {
    enum class Command(val raw: Byte) {
        OneInjection(0x00),
        FromDuid(0x01),
        DeleteAll(0x02);

        /**
         * Returns null for an unknown byte instead of throwing.
         */
        companion object { fun valueOf(value: Byte) = Command.values().find { it.raw == value } }
    }

    val data : ByteArray
        get() {
            var bytes = byteArrayOf()
            bytes += command.raw
            when (command) {
                // Both DUID commands throw if duid was not given.
                Command.OneInjection -> bytes = bytes.appendValue(duid!!)
                Command.FromDuid -> bytes = bytes.appendValue(duid!!)
                else -> Unit
            }
            return bytes
        }
}
