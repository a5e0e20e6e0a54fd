/*
 * Handle returned by subscribe, used to end that subscription.
 */
package com.dortaria.mallya.ble.base.stream

interface Subscription {
    fun unsubscribe()
}
