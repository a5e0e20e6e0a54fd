/*
 * Pairs a keystore with the identifier whose keys it should supply.
 */
package com.dortaria.mallya.ble.util

interface CryptographyProvider {
    val keystore: ICryptoKeystore
    val identifier: String
}
