/*
 * Sends published maps to a list of subscribers, running delivery through a Handler on the main
 * Looper. subscribe adds a subscriber at most once and hands it a ServiceSubscription at once.
 * That subscription's unsubscribe removes the subscriber under the same list lock.
 */
package com.dortaria.mallya.ble.base.stream

import android.os.Handler
import android.os.Looper

open class ServicePublisher : Publisher {
    private val subscribers: MutableList<Subscriber> = mutableListOf()

    private val publishHandler = Handler(Looper.getMainLooper())

    val subscriberCount: Int
        get() = subscribers.size

    override fun subscribe(subscriber: Subscriber): Subscription {
        val subscription = ServiceSubscription {
            subscribers.let {
                synchronized(it) {
                    it.remove(subscriber)
                    // onUnsubscribe runs while the list lock is held, even when the subscriber was
                    // already removed.
                    subscriber.onUnsubscribe()
                }
            }
        }

        subscribers.let {
            synchronized(it) {
                // A subscriber already in the list is not added twice but still gets a fresh
                // subscription, and either subscription removes it.
                if (!it.contains(subscriber)) {
                    it.add(subscriber)
                }
            }
        }

        // Called on the subscribing thread, outside the lock.
        subscriber.onSubscribe(subscription)

        return subscription
    }

    override fun publish(data: Map<String, Any>) {
        subscribers.let {
            synchronized(it) {
                // The same map instance goes to every subscriber in a single posted task, over a
                // copy of the list taken under its lock.
                publishHandler.post {
                    for (subscriber in synchronized(it) { it.toList() }) {

                        subscriber.onReceive(data)
                    }
                }
            }
        }
    }
}
