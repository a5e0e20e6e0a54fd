/*
 * Robolectric tests of AndroidCryptoKeystore. The first shows that keys reach a new instance
 * through shared preferences only via loadKeys, and that seeds and removed keys do not come back.
 * The second shows that getDerivedKey matches the JCE's PBKDF2WithHmacSHA256 run on the same key
 * text and the keystore's parameters.
 */
package com.dortaria.mallya.ble.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

@RunWith(RobolectricTestRunner::class)
class AndroidCryptoKeystoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Sixteen ASCII bytes, a valid AES-128 key length.
     */
    private val key = "0123456789abcdef".toByteArray()

    @Test
    fun registrationKeysOutliveTheKeystoreButSeedsDoNot() {
        AndroidCryptoKeystore().apply {
            setKey(key, "A1", context)
            setKey(key, "B2", context)
            setSeed(ByteArray(16), "A1")
            removeKey("B2", context)
        }

        // A new keystore, as after a restart, knows only the keys it is told to load.
        val restarted = AndroidCryptoKeystore()
        // Before loadKeys the new instance's key map is empty, even though A1 is stored.
        assertNull(restarted.getKey("A1"))
        restarted.loadKeys(arrayOf("A1", "B2"), context)

        assertArrayEquals(key, restarted.getKey("A1")!!.encoded)
        // removeKey deleted B2's stored entry, so loadKeys finds nothing for it.
        assertNull(restarted.getKey("B2"))
        // Seeds were never stored, so a new instance has none.
        assertNull(restarted.getSeed("A1"))
    }

    @Test
    fun derivedKeyIsPbkdf2HmacSha256OfTheRegistrationKey() {
        val keystore = AndroidCryptoKeystore().apply { setKey(key, "A1", context) }

        // The same key text is passed as chars. The key length is given in bits, so derivedKeySize
        // 16 becomes 128.
        val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            PBEKeySpec(
                "0123456789abcdef".toCharArray(),
                AndroidCryptoKeystore.derivationSalt,
                AndroidCryptoKeystore.derivationIterations,
                AndroidCryptoKeystore.derivedKeySize * 8
            )
        ).encoded

        assertArrayEquals(expected, keystore.getDerivedKey("A1")!!.encoded)
        // An identifier with no key gives null instead of a derived key.
        assertNull(keystore.getDerivedKey("unknown"))
    }
}
