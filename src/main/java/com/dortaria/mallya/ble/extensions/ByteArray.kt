/*
 * Byte-array helpers for the BLE layer: AES-CBC encryption and decryption using a key and IV
 * fetched from a CryptographyProvider's keystore, a CRC-16 checksum, little-endian integer readers
 * and a writer, and hex formatting. Each public cipher call looks up key and seed by the
 * provider's identifier and delegates to a private overload. Decryption strips the padding itself
 * through unpad. Every CRC helper funnels into the range-based crc16CcittValue.
 */
package com.dortaria.mallya.ble.extensions

import com.dortaria.mallya.ble.util.CryptographyProvider
import com.dortaria.mallya.utils.LogUtils
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Returns null when either the key or the seed is missing for the identifier.
 */
fun ByteArray.encrypted(provider: CryptographyProvider): ByteArray? {
    val key = provider.keystore.getKey(provider.identifier)
    val seed = provider.keystore.getSeed(provider.identifier)
    return if (key != null && seed != null) {
        encrypted(key, seed)
    } else {
        null
    }
}

/**
 * The seed is the IV. AES expects 16 bytes, otherwise init throws.
 */
private fun ByteArray.encrypted(key: SecretKey, seed: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    val iv = IvParameterSpec(seed)

    cipher.init(Cipher.ENCRYPT_MODE, key, iv)

    return cipher.doFinal(this)
}


fun ByteArray.decrypted(provider: CryptographyProvider): ByteArray? {
    val key = provider.keystore.getKey(provider.identifier)
    val seed = provider.keystore.getSeed(provider.identifier)
    return if (key != null && seed != null) {
        decrypted(key, seed)
    } else {
        null
    }
}

/**
 * With NoPadding, doFinal throws unless the input is a whole number of 16-byte blocks.
 */
private fun ByteArray.decrypted(key: SecretKey, seed: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
    val iv = IvParameterSpec(seed)

    cipher.init(Cipher.DECRYPT_MODE, key, iv)

    val result = cipher.doFinal(this)

    LogUtils.d("MALLYA","Decrypted data: ${result.toHex()}")
    return result.unpad()
}

private fun ByteArray.unpad(): ByteArray {
    val padding = this.last().toInt() and 0xff
    // the last byte gives the number of padding bytes, e.g.
    //0xA0 0xA1 0xA2 03 03 03
    val new_size=this.size-padding
    // A count of at least the array size returns the array unchanged. For example, a 16-byte block
    // ending in 0x10 is not trimmed.
    return if (new_size <= 0) {
        this
    } else {
        this.copyOfRange(0, new_size)
    }
}

/**
 * Packs the CRC of the whole array big-endian. An empty array keeps the initial value, giving
 * bytes FF FF.
 */
fun ByteArray.crc16Ccitt(): ByteArray {
    val crc16 = crc16CcittValue(IntRange(0, this.size))

    // big endian: MSB first
    return byteArrayOf(
        ((crc16.and(0xff00) shr 8) and 0xff).toByte(),
        (crc16.and(0xff)).toByte()
    )
}
fun ByteArray.crc16CcittValue(): Int {
    return crc16CcittValue(IntRange(0, this.size))
}

/**
 * Computes CRC-16 byte by byte with an initial value of 0xFFFF. If endInclusive exceeds size, no
 * bytes are processed and 0xFFFF is returned.
 */
fun ByteArray.crc16CcittValue(range: ClosedRange<Int>): Int {
    var crc = 0xFFFF // initial value

    if (range.endInclusive <= this.size) {
        // endInclusive is used as an exclusive end, so IntRange(0, size) covers the whole array.
        val d = this.copyOfRange(range.start, range.endInclusive)
        d.forEach {
            // Swaps the two bytes of the 16-bit crc.
            crc = crc.shl(8).or(crc.ushr(8)).and(0xFFFF)
            crc = crc.xor(it.toUByte().toInt())   // byte value xor'd to low byte of crc
            crc = crc.xor(crc.and(0xff) shr 4)
            crc = crc.xor(crc.shl(8).shl(4)).and(0xFFFF)   // equivalent to crc^ (crc << 12)
            crc = crc.xor(crc.and(0xff).shl(4).shl(1))   // equivalent to crc ^ ((crc & 0x00FF) << 5)
        }
    }

    return crc
}

/**
 * Reads four bytes little-endian as an unsigned value. Bytes 01 00 00 80 make Int 0x80000001, and
 * the mask yields 2147483649 instead of a negative number.
 */
fun ByteArray.getUInt(start: Int): Long {
    val byte3=this[start +3].toUByte().toInt().shl(8*3)
    val byte2=this[start +2].toUByte().toInt().shl(8*2)
    val byte1=this[start +1].toUByte().toInt().shl(8*1)
    val byte0=this[start + 0].toUByte().toInt().shl(8*0)
    val result=byte3+byte2+byte1+byte0
    return result.toLong().and(0xffffffff)
}
/**
 * Reads the same four little-endian bytes, but as a signed Int. 01 00 00 80 gives -2147483647. It
 * throws if start+3 is past the end.
 */
fun ByteArray.getInt(start: Int): Int {
    val byte3=this[start +3].toUByte().toInt().shl(8*3)
    val byte2=this[start +2].toUByte().toInt().shl(8*2)
    val byte1=this[start +1].toUByte().toInt().shl(8*1)
    val byte0=this[start + 0].toUByte().toInt().shl(8*0)
    val result=byte3+byte2+byte1+byte0
    return result
}
fun ByteArray.getUByte(start: Int): Int = this[start + 0].toUByte().toInt()
fun ByteArray.getByte(start: Int): Byte = this[start + 0]
/**
 * Reads two little-endian bytes unsigned. FF 7F gives 32767 and FF FF gives 65535.
 */
fun ByteArray.getUShort(start: Int): Int {
    val byte1=this[start +1].toUByte().toInt().shl(8*1)
    val byte0=this[start + 0].toUByte().toInt().shl(8*0)
    val result=byte1+byte0
    return result.and(0xffff) // avoid minus values
}
/**
 * Reads two little-endian bytes signed. FF FF truncates to -1.
 */
fun ByteArray.getShort(start: Int): Short {
    val byte1=this[start +1].toUByte().toInt().shl(8*1)
    val byte0=this[start + 0].toUByte().toInt().shl(8*0)
    val result=byte1+byte0
    return result.toShort()
}

/**
 * Returns a new array with the Int appended least significant byte first. 0x01020304 adds 04 03 02
 * 01.
 */
fun ByteArray.appendValue(value: Int): ByteArray {
    return this + byteArrayOf(
            value.and(0x000000FF).toByte(),
            value.shr(8).and(0x000000FF).toByte(),
            value.shr(16).and(0x000000FF).toByte(),
            value.shr(24).and(0x000000FF).toByte()
    )
}

// Each byte is prepended, so the hex string lists the bytes in reverse order
fun ByteArray.toHex(): String {
    var hex = ""
    for (b in this) {
        // %02X prints a Byte unsigned, so [0x01, 0xAB] becomes "AB01".
        hex = String.format("%02X", b) + hex
    }
    return hex
}
