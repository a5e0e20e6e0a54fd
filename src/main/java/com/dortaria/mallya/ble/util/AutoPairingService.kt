/*
 * A lifecycle-aware bound service that builds one AutoPairingController in onCreate and hands it
 * to in-process clients through LocalBinder's getController. The controller exists from onCreate
 * onward, so a bind never sees it uninitialized, and it is released on unbind and again on
 * destroy.
 */
package com.dortaria.mallya.ble.util

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import com.dortaria.mallya.utils.LogUtils

class AutoPairingService : LifecycleService() {

    internal lateinit var controller: AutoPairingController
    private val binder = LocalBinder()


    override fun onCreate() {
        super.onCreate()
        controller = AutoPairingController(applicationContext, this)
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d("MALLYA", "Service destroyed")
        controller.release()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LogUtils.d("MALLYA", "Service unbind")
        controller.release()

        // Returning true asks Android to call onRebind when a client binds again later.
        return true
    }

    inner class LocalBinder : Binder() {
        fun getController() : AutoPairingController = this@AutoPairingService.controller
    }

}
