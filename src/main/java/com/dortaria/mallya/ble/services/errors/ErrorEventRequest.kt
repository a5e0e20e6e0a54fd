/*
 * Builds the request payload: one command byte, followed for OneError and FromDuid by duid as
 * encoded by appendValue, while DeleteAll sends the command byte alone.
 */
package com.dortaria.mallya.ble.services.errors

import com.dortaria.mallya.ble.extensions.appendValue

class ErrorEventRequest(private val command: Command, private val duid: Int? = null) {

    enum class Command(val raw: Byte) {
        OneError    (0x00),
        FromDuid    (0x01),
        DeleteAll   (0x02);

        companion object {
            fun valueOf(value: Byte): Command? {
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * Recomputed on every read, and each read returns a new array.
     */
    val data: ByteArray
        get() {
            var d = byteArrayOf()
            d += command.raw
            when (command) {
                ErrorEventRequest.Command.FromDuid -> {
                    // duid!! throws if a FromDuid or OneError request was built without a duid.
                    d = d.appendValue(duid!!)
                }
                ErrorEventRequest.Command.OneError -> {
                    d = d.appendValue(duid!!)
                }
                else -> {
                }
            }
            return d
        }
}
