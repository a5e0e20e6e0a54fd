/*
 * Keeps the subscription it is given so that unsubscribe can pass the call on to it. Calling
 * unsubscribe before onSubscribe throws UninitializedPropertyAccessException.
 */
package com.dortaria.mallya.ble.base.stream

open class ServiceSubscriber : Subscriber {
    private lateinit var subscription: Subscription

    override fun onSubscribe(subscription: Subscription) {
        this.subscription = subscription
    }

    override fun unsubscribe() {
        subscription.unsubscribe()
    }

    override fun onReceive(data: Map<String, Any>) { }

    override fun onUnsubscribe() { }
}
