/*
 * Shows an error notification with the code of an uncaught exception's root cause, then hands the
 * exception to the previous handler so normal crash handling still runs.
 */
package com.dortaria.mallya.exception

import android.content.Context

class DortariaExceptionHandler(
    private val context: Context,
    private val defaultHandler: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        e?.apply {
            ExceptionUtils.getRootCause(this)?.apply {
                ErrorCodeManager(this).showNotification(context)
            }
        }
        defaultHandler.uncaughtException(t, e)
    }
}
