/*
 * Creates the high-importance channel that error notifications are posted to.
 */
package com.dortaria.mallya.exception

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dortaria.mallya.R

class DortariaNotificationManager {
    /**
     * Every error notification uses this same id, so a new one replaces the previous one.
     */
    val notificationErrorNotificationId = 0
    val notificationErrorChannelId = "mallya_channel_error_id"

    fun createErrorNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26) on; older versions need no
        // channel and ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.resources.getString(R.string.error_code_channel_name)
            val descriptionText = context.resources.getString(R.string.error_code_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(notificationErrorChannelId, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
