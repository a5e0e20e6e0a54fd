/*
 * Runs the supplied callback on each unsubscribe call, again on every repeat.
 */
package com.dortaria.mallya.ble.base.stream

open class ServiceSubscription(private val unsubscribeCallback: () -> Unit): Subscription {

    override fun unsubscribe() {
        unsubscribeCallback()
    }
}
