/*
 * Turns a throwable into a user-facing error code and posts it as a notification. The code is
 * worked out once, when the manager is built, by matching the exception's type. showNotification
 * then makes sure the error channel exists and posts one high-priority notification whose text
 * includes that code.
 */
package com.dortaria.mallya.exception

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dortaria.mallya.R
import com.dortaria.mallya.exception.dortaria.EasylogNotLoadedException
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.exception.dortaria.MissingArgumentsException
import io.realm.exceptions.RealmException
import io.realm.exceptions.RealmFileException
import io.realm.exceptions.RealmMigrationNeededException

class ErrorCodeManager(private val exception: Throwable) {
    /**
     * Branches are tried in order and the first matching type wins, so a subclass listed after its
     * superclass would never be reached. Example: a RealmFileException of kind NOT_FOUND yields
     * "105", and an exception of any unlisted type yields "999".
     */
    val errorCode: String =
        when (exception) {
            is EntityNotFoundException -> ErrorCode.ENTITY_NOT_FOUND
            is EasylogNotLoadedException -> ErrorCode.EASYLOG_NOT_LOADED_ERROR
            is RealmMigrationNeededException -> ErrorCode.REALM_MIGRATION
            is MissingArgumentsException -> ErrorCode.MISSING_ARGUMENTS
            is RealmException -> ErrorCode.REALM_UNKNOWN_ERROR
            is MarketNotDefinedException -> ErrorCode.MARKET_NOT_DEFINED
            is RealmFileException -> when (exception.kind) {
                RealmFileException.Kind.ACCESS_ERROR -> ErrorCode.REALM_ACCESS_ERROR
                RealmFileException.Kind.BAD_HISTORY -> ErrorCode.REALM_BAD_HISTORY
                RealmFileException.Kind.PERMISSION_DENIED -> ErrorCode.REALM_PERMISSION_DENIED
                RealmFileException.Kind.EXISTS -> ErrorCode.REALM_EXISTS
                RealmFileException.Kind.NOT_FOUND -> ErrorCode.REALM_NOT_FOUND
                RealmFileException.Kind.INCOMPATIBLE_LOCK_FILE -> ErrorCode.REALM_INCOMPATIBLE_LOCK_FILE
                RealmFileException.Kind.FORMAT_UPGRADE_REQUIRED -> ErrorCode.REALM_FORMAT_UPGRADE_REQUIRED
                else -> ErrorCode.REALM_INCOMPATIBLE_SYNC_FILE
            }
            else -> ErrorCode.UNKNOWN
        }.errorCode

    fun showNotification(context: Context) {
        val notificationManager =DortariaNotificationManager()
        // The channel is created before posting because on Android 8.0 and later a notification
        // sent to a channel that does not exist is not shown.
        notificationManager.createErrorNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, notificationManager.notificationErrorChannelId)
            .setSmallIcon(R.drawable.mallya_notification)
            .setColor(context.getColor(R.color.lightBlue))
            .setContentTitle(context.resources.getString(R.string.error_code_title))
            .setContentText(context.resources.getString(R.string.error_code_message, errorCode))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            notify(notificationManager.notificationErrorNotificationId, builder.build())
        }
    }
}
