/*
 * Runs a foreground service that shows a persistent notification about background location use.
 * Tapping the notification opens the splash screen.
 */
package com.dortaria.mallya.utils.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.dortaria.mallya.R
import com.dortaria.mallya.view.splashscreen.SplashActivity

class LocationNotificationService : LifecycleService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Built on every start command and attached as the action that runs when the notification
        // is tapped.
        val pendingIntent: PendingIntent =
            Intent(this, SplashActivity::class.java).let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }

        val title = getString(R.string.notification_background_location_title)
        val shortDescription = getString(R.string.notification_background_location_description_short)
        val description = getString(R.string.notification_background_location_description)

        // Notification channels exist only from Android O, and on older versions the channel id
        // passed to the builder below is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel again on a later start with the same id does not add a second
            // channel, and the builder below must use this exact id.
            val channel = NotificationChannel(
                "com.dortaria.mallya.foreground.service.ble",
                title,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setDescription(description)
            }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notification: Notification = NotificationCompat.Builder(
            this,
            "com.dortaria.mallya.foreground.service.ble"
        )
            .setContentTitle(title)
            .setContentText(shortDescription)
            .setSmallIcon(R.drawable.mallya_notification)
            .setContentIntent(pendingIntent)
            .setTicker(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(description))
            .build()

        // Notification ID cannot be 0.
        startForeground(100, notification)

        // Returns the restart behaviour that LifecycleService chooses by default.
        return super.onStartCommand(intent, flags, startId)
    }
}
