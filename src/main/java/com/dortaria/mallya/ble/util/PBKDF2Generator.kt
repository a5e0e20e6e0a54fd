/*
 * Derives up to 32 key bytes from a secret and a salt by PBKDF2 with HMAC-SHA-256, folding every
 * round's MAC into the result with XOR.
 */
package com.dortaria.mallya.ble.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Specifically only supports key generation of keys up to 32 bytes long, using HMAC SHA-256
 */
class PBKDF2Generator {
    fun deriveKey(key: ByteArray, salt: ByteArray, iterations: Int, keySizeInBytes: Int) : ByteArray {
        val t = ByteArray(32)
        val u = ByteArray(32)

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(salt, 0, salt.size)
        // Appends block index 1 as a big-endian int, so only the first 32-byte block is ever
        // produced.
        mac.update(byteArrayOf(0, 0, 0, 1), 0, 4)
        mac.doFinal(u, 0)
        var result = u.copyInto(t, 0, 0, t.size)

        // doFinal resets the Mac to its keyed state, so each round hashes only the previous
        // output. An iterations value below 2 returns the first MAC alone.
        for (i in 1 until iterations ) {
            mac.update(u, 0, u.size)
            mac.doFinal(u, 0)
            for(j in result.indices) {
                result[j] = (result[j].toInt() xor u[j].toInt()).toByte()
            }
        }


        return result.copyOfRange(0, keySizeInBytes)
    }
}
