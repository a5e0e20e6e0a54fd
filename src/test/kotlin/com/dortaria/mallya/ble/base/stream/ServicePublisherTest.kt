/*
 * Checks that a subscriber can unsubscribe inside its own onReceive without disturbing delivery to
 * the others. The main looper is idled after both publishes, so any delivery posted to it has run
 * before the asserts.
 */
package com.dortaria.mallya.ble.base.stream

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicePublisherTest {

    @Test
    fun aSubscriberMayUnsubscribeWhileBeingNotified() {
        val publisher = ServicePublisher()
        val received = mutableListOf<String>()
        // Like the session seed subscriber, which unsubscribes from its own callback.
        val once = object : ServiceSubscriber() {
            override fun onReceive(data: Map<String, Any>) {
                received += "once"
                unsubscribe()
            }
        }
        val always = object : ServiceSubscriber() {
            override fun onReceive(data: Map<String, Any>) {
                received += "always"
            }
        }
        publisher.subscribe(once)
        publisher.subscribe(always)

        publisher.publish(mapOf("k" to 1))
        publisher.publish(mapOf("k" to 2))
        shadowOf(Looper.getMainLooper()).idle()

        // The first publish reaches once, then always, in subscription order. The second reaches
        // only always, because once left during the first.
        assertEquals(listOf("once", "always", "always"), received)
        // Only always is still subscribed.
        assertEquals(1, publisher.subscriberCount)
    }
}
