package com.dortaria.mallya.ble.util

/**
 * Narrows the keystore type so callers get ResolvableIdKeystore without casting.
 */
class ResolvableIdCryptoProvider(override val keystore: ResolvableIdKeystore, override val identifier: String) :
    CryptographyProvider {
}
