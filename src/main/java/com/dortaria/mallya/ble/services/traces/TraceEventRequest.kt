/*
 * Builds the request payload: the command byte, followed by duid for OneTrace and FromDuid only.
 */
package com.dortaria.mallya.ble.services.traces

import com.dortaria.mallya.ble.extensions.appendValue

class TraceEventRequest(private val command: Command, private val duid: Int? = null) {

    enum class Command(val raw: Byte) {
        OneTrace(0),
        FromDuid(1),
        DeleteAll(2);

        companion object {

            fun valueOf(value: Byte): Command? = Command.values().find { it.raw == value }
        }
    }

    fun getData(): ByteArray {
        var data = ByteArray(1) { command.raw }

        when (command) {
            Command.FromDuid,
            Command.OneTrace -> data = data.appendValue(duid!!)
            Command.DeleteAll -> {
            }
        }

        return data
    }
}
