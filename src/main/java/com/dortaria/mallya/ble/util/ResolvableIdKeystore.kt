/*
 * A read-only keystore view that serves another keystore's derived key as its key, and one fixed
 * built-in byte array as the seed for every identifier.
 */
package com.dortaria.mallya.ble.util

import android.content.Context
import com.dortaria.mallya.ble.extensions.decodeHexString
import javax.crypto.SecretKey

class ResolvableIdKeystore(private val sourceKeystore: ICryptoKeystore) : ICryptoKeystore {

    private val advertiseHashIV: ByteArray = "7b20e5e814b24166cc621ac2a84a39eb".decodeHexString()

    /**
     * Loads and writes are ignored, because all state lives in sourceKeystore or in the fixed
     * array.
     */
    override fun loadKeys(identifiers: Array<String>, applicationContext: Context) {
        // NOP
    }

    override fun removeKey(identifier: String, applicationContext: Context) {
        // NOP
    }

    override fun setKey(key: ByteArray, identifier: String, applicationContext: Context) {
        // NOP
    }

    override fun setSeed(seed: ByteArray, identifier: String) {
        // NOP
    }

    /**
     * Looks up the same identifier among the source's derived keys, so a null from the source
     * passes straight through.
     */
    override fun getKey(identifier: String): SecretKey? {
        return sourceKeystore.getDerivedKey(identifier)
    }

    override fun getSeed(identifier: String): ByteArray? {
        return advertiseHashIV
    }

    override fun getDerivedKey(identifier: String): SecretKey? {
        return null
    }

}
