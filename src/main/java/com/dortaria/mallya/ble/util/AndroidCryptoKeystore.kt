/*
 * Holds registration keys and session seeds per identifier in two memory maps, and only the key
 * map has a copy in private shared preferences. getKey, getSeed and getDerivedKey read only the
 * memory maps, so on a new instance loadKeys must run before any stored key can be returned.
 * setKey and removeKey change the map and the stored copy together. getDerivedKey runs PBKDF2 over
 * the raw key on every call and caches nothing.
 */
package com.dortaria.mallya.ble.util

import android.content.Context
import android.util.Base64
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keys set at registration are kept in the app's private shared preferences (Base64), so they
 * survive restarts; loadKeys brings them back into memory. Seeds are per connection and kept in
 * memory only.
 */
class AndroidCryptoKeystore : ICryptoKeystore {

    companion object {
        private const val keystoreFile = "com.dortaria.mallya.keystore"
        private const val keyAlgorithm = "AES"

        /**
         * Derived key = PBKDF2-HMAC-SHA256(key, derivationSalt, derivationIterations), 16 bytes.
         */
        val derivationSalt: ByteArray = "com.dortaria.mallya.resolvableId".toByteArray()
        const val derivationIterations = 1000
        const val derivedKeySize = 16
    }

    private val keys = HashMap<String, ByteArray>()
    private val seeds = HashMap<String, ByteArray>()

    /**
     * Identifiers with no stored string are skipped, and any key already in memory for them stays.
     * Stored strings are decoded with NO_WRAP, the same flag setKey uses to encode them.
     */
    override fun loadKeys(identifiers: Array<String>, applicationContext: Context) {
        val preferences = applicationContext.getSharedPreferences(keystoreFile, Context.MODE_PRIVATE)
        for (identifier in identifiers) {
            preferences.getString(identifier, null)?.let {
                keys[identifier] = Base64.decode(it, Base64.NO_WRAP)
            }
        }
    }

    override fun removeKey(identifier: String, applicationContext: Context) {
        keys.remove(identifier)
        // apply updates the preference values in memory at once and writes to disk in the
        // background.
        applicationContext.getSharedPreferences(keystoreFile, Context.MODE_PRIVATE).edit()
            .remove(identifier).apply()
    }

    override fun setKey(key: ByteArray, identifier: String, applicationContext: Context) {
        // Setting the same identifier again replaces both the memory entry and the stored string.
        keys[identifier] = key
        applicationContext.getSharedPreferences(keystoreFile, Context.MODE_PRIVATE).edit()
            .putString(identifier, Base64.encodeToString(key, Base64.NO_WRAP)).apply()
    }

    /**
     * A new seed replaces the old one. Seeds are never written out, so a new instance returns null
     * from getSeed until setSeed runs again.
     */
    override fun setSeed(seed: ByteArray, identifier: String) {
        seeds[identifier] = seed
    }

    override fun getKey(identifier: String): SecretKey? {
        // Returns null when the key is not in memory, even if a copy is stored and loadKeys has
        // not loaded it.
        return keys[identifier]?.let { SecretKeySpec(it, keyAlgorithm) }
    }

    override fun getSeed(identifier: String): ByteArray? {
        return seeds[identifier]
    }

    override fun getDerivedKey(identifier: String): SecretKey? {
        return keys[identifier]?.let {
            // The derivation runs on each call with the companion's salt, 1000 iterations and a
            // 16-byte output, whatever the stored key's length.
            SecretKeySpec(PBKDF2Generator().deriveKey(it, derivationSalt, derivationIterations, derivedKeySize), keyAlgorithm)
        }
    }
}
