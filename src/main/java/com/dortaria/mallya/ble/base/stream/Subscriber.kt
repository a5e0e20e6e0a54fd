/*
 * Contract for receiving published maps and for the subscription lifecycle hooks.
 */
package com.dortaria.mallya.ble.base.stream

interface Subscriber {

    fun onReceive(data: Map<String, Any>)
    fun onSubscribe(subscription: Subscription)

    fun unsubscribe()
    fun onUnsubscribe()
}
