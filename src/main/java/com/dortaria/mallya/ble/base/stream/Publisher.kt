package com.dortaria.mallya.ble.base.stream

interface Publisher {

    /**
     * Values may be null. The map is delivered to every current subscriber.
     */
    fun publish(data: Map<String, Any?>)

    fun subscribe(subscriber: Subscriber): Subscription
}
