/*
 * Lets an object report whether its own data passes a validity check.
 */
package com.dortaria.mallya.ble.util

interface DataIntegrityCheckable {
    fun checkIntegrity(): Boolean
}
