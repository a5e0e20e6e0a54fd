/*
 * Contract for storing and fetching secret keys, seeds and derived keys by identifier; the
 * nullable getters let an implementation report that nothing is held.
 */
package com.dortaria.mallya.ble.util

import android.content.Context
import javax.crypto.SecretKey

interface ICryptoKeystore {
    fun loadKeys(identifiers: Array<String>, applicationContext: Context)
    fun removeKey(identifier: String, applicationContext: Context)
    fun setKey(key: ByteArray, identifier: String, applicationContext: Context)
    fun setSeed(seed: ByteArray, identifier: String)

    fun getKey(identifier: String): SecretKey?
    fun getSeed(identifier: String): ByteArray?
    fun getDerivedKey(identifier: String): SecretKey?
}
