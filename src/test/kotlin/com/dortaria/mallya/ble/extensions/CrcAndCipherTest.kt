/*
 * Tests the CRC-16 framing helpers and the AES-CBC encryption of frames, using a keystore that
 * holds one fixed key and session seed under a single identifier. The reference cipher aes uses
 * that key with the seed as IV, so matching its output shows that encrypted and decrypted use the
 * seed as the CBC IV. Without a seed, both directions return null.
 */
package com.dortaria.mallya.ble.extensions

import org.robolectric.RuntimeEnvironment
import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.ble.util.CryptographyProvider
import com.dortaria.mallya.ble.util.ICryptoKeystore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CrcAndCipherTest {

    /**
     * A 16-byte AES-128 key whose bytes run 1, 8, 15 and so on up to 106.
     */
    private val key = ByteArray(16) { (it * 7 + 1).toByte() }
    /**
     * Sixteen bytes counting down from 0xF0 to 0xE1, used as the CBC IV.
     */
    private val seed = ByteArray(16) { (0xF0 - it).toByte() }

    /**
     * Minimal provider that pairs a keystore with the identifier the key and seed are stored
     * under.
     */
    private fun provider(keystore: ICryptoKeystore) = object : CryptographyProvider {
        override val keystore = keystore
        override val identifier = "04030201"
    }

    private fun keystoreWithKeyAndSeed() = AndroidCryptoKeystore().apply {
        setKey(key, "04030201", RuntimeEnvironment.getApplication())
        setSeed(seed, "04030201")
    }

    /**
     * For AES, the JCE name PKCS5Padding pads to the 16-byte block, which is PKCS7 padding.
     */
    private fun aes(mode: Int, padding: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/$padding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(seed))
            doFinal(data)
        }

    @Test
    fun crcIsCcittFalseAppendedMsbFirstAndLeavesZeroResidue() {
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for the ASCII digits 123456789.
        assertEquals(0x29B1, "123456789".toByteArray().crc16CcittValue())
        assertArrayEquals(byteArrayOf(0x29, 0xB1.toByte()), "123456789".toByteArray().crc16Ccitt())

        val frame = byteArrayOf(1, 0, 42, 0, 0, 0).let { it + it.crc16Ccitt() }
        // Appending the CRC high byte first makes the CRC of the whole frame zero, so a receiver
        // can check a frame by looking for a zero result.
        assertEquals(0, frame.crc16CcittValue())
        frame[2] = 43
        // Changing a single byte breaks the zero result.
        assertNotEquals(0, frame.crc16CcittValue())
        // The range end is exclusive: bytes 1..end leave out byte 0.
        assertEquals(frame.copyOfRange(1, frame.size).crc16CcittValue(), frame.crc16CcittValue(1..frame.size))
    }

    @Test
    fun appFramesAreAesCbcPkcs7UnderKeyAndSessionSeed() {
        // Five bytes plus two CRC bytes give 7 bytes of plaintext.
        val plain = byteArrayOf(1, 4, 0, 0, 0).let { it + it.crc16Ccitt() }

        val sent = plain.encrypted(provider(keystoreWithKeyAndSeed()))!!

        // Padding brings the 7 bytes up to one 16-byte block.
        assertEquals(16, sent.size)
        assertArrayEquals(plain, aes(Cipher.DECRYPT_MODE, "PKCS5Padding", sent))
    }

    @Test
    fun deviceFramesAreDecryptedAndUnpadded() {
        // 15 bytes, so padding adds a single byte and the ciphertext is one block.
        val plain = byteArrayOf(0x0E, 2, 0, 0, 0, 0x11, 0x10, 0x20, 0x30, 0x40, 5, 0, 9, 1, 0)
        val received = aes(Cipher.ENCRYPT_MODE, "PKCS5Padding", plain)

        // decrypted strips the padding and returns exactly the 15 original bytes.
        assertArrayEquals(plain, received.decrypted(provider(keystoreWithKeyAndSeed())))
    }

    @Test
    fun nothingIsEncryptedWithoutASessionSeed() {
        val keystore = AndroidCryptoKeystore().apply {
            setKey(key, "04030201", RuntimeEnvironment.getApplication())
        }

        // A key without a seed is not enough: both calls return null instead of using some other
        // IV.
        assertNull(byteArrayOf(1).encrypted(provider(keystore)))
        assertNull(ByteArray(16).decrypted(provider(keystore)))
    }
}
