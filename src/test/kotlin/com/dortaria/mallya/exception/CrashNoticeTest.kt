/*
 * Checks the app's handler of uncaught exceptions. The hosted application installs its own handler
 * before the app's `onCreate`, like a runtime that already has one. A crash on another thread must
 * then post a high-importance notification with the error code found from the exception's cause,
 * and pass the same throwable on to the earlier handler. A second test restarts the app and
 * follows the chain of wrapped handlers, expecting exactly one `DortariaExceptionHandler` in it.
 */
package com.dortaria.mallya.exception

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.dortaria.mallya.R
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.utils.MallyaApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CrashNoticeTest.HostedApplication::class)
class CrashNoticeTest {

    /** The app as the host starts it, where the runtime's own handler of uncaught exceptions is already in place. */
    class HostedApplication : MallyaApplication() {
        /**
         * Collects what reaches the earlier handler, so the test can check that the crash was
         * passed on unchanged.
         */
        val uncaught = mutableListOf<Throwable>()
        override fun onCreate() {
            // Set before `super.onCreate()`, so the app's own handler finds this one in place and
            // wraps it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
            super.onCreate()
        }
    }

    @Test
    fun anUncaughtExceptionPostsItsErrorCodeThenGoesOnToThePreviousHandler() {
        val run = AppRun().start()
        val application = run.application as HostedApplication
        // Granted after start but before the crash, so posting the notification is allowed.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val crash = IllegalStateException("view model", MarketNotDefinedException("Market Not Defined"))

        // `join()` returns once the thread has died, and the uncaught exception handler runs on
        // that thread before it ends. The notification therefore exists when the assertions run.
        Thread { throw crash }.apply { start(); join() }

        val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is expected; a second post would make `single()` throw.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("mallya_channel_error_id", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("mallya_channel_error_id").importance)
        // The code in the message is the one the test expects for a crash caused by
        // `MarketNotDefinedException`, even though that cause sits inside an
        // `IllegalStateException`.
        assertEquals(application.getString(R.string.error_code_message, "114"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertSame(crash, application.uncaught.single())
    }

    @Test
    @Config(application = MallyaApplication::class)
    fun aRestartedAppWrapsTheRuntimesHandlerOnce() {
        AppRun().start().restart()
        // Walks the chain by taking, from each handler, its first declared field of handler type.
        // The sequence stops at the first handler that has no such field or holds null there.
        val handlers = generateSequence(Thread.getDefaultUncaughtExceptionHandler()) { handler ->
            handler.javaClass.declaredFields.firstOrNull { it.type == Thread.UncaughtExceptionHandler::class.java }
                ?.apply { isAccessible = true }?.get(handler) as Thread.UncaughtExceptionHandler?
        }
        // A restart that installed the app's handler again would wrap its earlier copy, and the
        // count would then be two.
        assertEquals(1, handlers.count { it is DortariaExceptionHandler })
    }
}
