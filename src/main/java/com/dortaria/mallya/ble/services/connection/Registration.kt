package com.dortaria.mallya.ble.services.connection

import java.security.SecureRandom

/**
 * This class wraps the registration process, it creates a random
 * 128 bit secret key
 */
class Registration(
    /**
     * type of registration (only '128 Bit key registration' is defined)
     */
    private var regType: RegType,

    /**
     * address type used during the ble communication
     */
    private var adressType: AdresseType
) {
    /**
     * enum holding static conversion methods converting the corresponding bytes
     * for the given registration types
     */
    enum class RegType(val raw: Byte) {
        /**
         * 128 bit key registration type constant
         */
        Key128(0);

        companion object {
            fun valueOf(value: Byte): RegType? {
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * enum holding static conversion methods converting the corresponding bytes
     * for the given address types
     */
    enum class AdresseType(val raw: Byte) {
        /**
         * static address type constant
         */
        StaticAdress(0),

        /**
         * resolvable private address type constant
         */
        ResolvablePrivateAdress(1);

        companion object {
            /**
             * return the address type constant matching the given byte, null if none matches
             */
            fun valueOf(value: Byte): AdresseType? {
                // Returns null for any byte not listed.
                return values().find { it.raw == value }
            }
        }
    }

    /**
     * the randomly generated secret key
     */
    var secretKey: ByteArray

    /**
     * initialize this easylog object, generates a random 128 bit key if 'Key128' is passed
     */
    init {
        // The when is exhaustive over RegType, so adding a constant requires a key-generation
        // branch here.
        secretKey = when (regType) {
            RegType.Key128 -> array128Bits()
        }
    }

    /**
     * create a array of 128 bits (16 bytes) filled with random values
     */
    private fun array128Bits(): ByteArray {
        // The key comes from SecureRandom, and each Registration gets a fresh one.
        val secret = ByteArray(16)
        SecureRandom().nextBytes(secret)

        return secret
    }

    /**
     * create an packed array consisting of:
     * * registration type
     * * adress type
     * * secret key
     */
    fun getData(): ByteArray {
        // Layout: byte 0 is the registration type, byte 1 is the address type, bytes 2 to 17 are
        // the key. secretKey is read at call time, so reassigning it changes this output.
        return byteArrayOf(
            regType.raw,
            adressType.raw
        ) + secretKey
    }
}
