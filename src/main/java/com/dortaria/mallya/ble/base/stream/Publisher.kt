package com.dortaria.mallya.ble.base.stream

interface Publisher {

    /**
     * The map is delivered to every current subscriber.
     */
    fun publish(data: Map<String, Any>)

    fun subscribe(subscriber: Subscriber): Subscription
}
