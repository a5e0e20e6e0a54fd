/*
 * Parses hex text, two characters per byte, into a byte array. It throws IllegalArgumentException
 * for an odd length or any non-hex character. Both upper and lower case are accepted.
 */
package com.dortaria.mallya.ble.extensions

fun String.decodeHexString(): ByteArray {
    if (length % 2 == 1) {
        throw IllegalArgumentException("Invalid hexadecimal String supplied.")
    }

    val bytes = ByteArray(length / 2)
    for (i in 0 until length step 2) {
        bytes[i / 2] = hexToByte(substring(i, i + 2))
    }
    return bytes
}

private fun hexToByte(hexString: String): Byte {
    val firstDigit = toDigit(hexString[0])
    val secondDigit = toDigit(hexString[1])
    // For example, "A5" gives 10 shl 4 + 5 = 165, which toByte stores as -91.
    return ((firstDigit shl 4) + secondDigit).toByte()
}

private fun toDigit(hexChar: Char): Int {
    val digit = Character.digit(hexChar, 16)
    if (digit == -1) {
        throw IllegalArgumentException("Invalid Hexadecimal Character: $hexChar")
    }
    return digit
}
