/*
 * Polls remote config for a minimum safe version and tells subscribers whether the app, whose
 * version is written in the code as "1.3.5", must update. Fetches run whenever a network becomes
 * available and, while there is at least one subscriber, every 30 seconds from a timer. The timer
 * is started on subscription and cancelled when the last subscriber leaves. Each fetch result
 * passes through checkNeedsUpdate, which publishes a map through the shared publisher. Every
 * subscriber decodes that map into its update callback or, when no fresh config has arrived for
 * over 24 hours, its warning callback.
 */
package com.dortaria.mallya.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.base.stream.Subscription
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.KotlinVersion

/**
 * Construction configures the shared remote config instance and registers a network callback, so
 * fetches can start before anyone subscribes.
 */
class FirebaseRemoteConfigService(context: Context) : AppUpdateChecker {
    /*
     * Helpers
     */
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    private val minimumSafeVersionKey = "minimum_safe_version"

    private val needsUpdateKey = "needs_update"

    /**
     * Map key whose true value sends a message to the warning callback instead of the update
     * callback.
     */
    private val needsUserCheck = "needs_user_check"

    /**
     * In seconds; Firebase serves fetches made within this interval from its cache rather than the
     * network.
     */
    private val minimumFetchInterval = 4 * 3600L // 4 hours

    /**
     * In milliseconds, used as the timer period.
     */
    private val periodicFetchTime = 30 * 1000L // 30 seconds

    /**
     * In milliseconds, compared against the time elapsed since the last successful fetch.
     */
    private val warningDelay = 24 * 3600 * 1000L // 24 hours

    /*
     * Timer
     */
    private var versionCheckTimer: Timer? = null

    /*
     * App update callback
     */
    private val publisher = ServicePublisher()

    init {
        // Set remote config defaults
        val defaultValue = mapOf(minimumSafeVersionKey to "0.0.0")
        // With "0.0.0" as the default, "1.3.5" compares as newer, so no update is reported before
        // a real value is fetched.
        remoteConfig.setDefaultsAsync(defaultValue)

        // Fetch timeout and minimum fetch interval
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(10)
                .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        // Register connection callback for fetch
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Runs a fetch on every network availability event, independent of the timer and of the
        // subscriber count.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                fetchConfig()
            }
        }

        // registerDefaultNetworkCallback needs API 24, so older versions listen through a request
        // with default capabilities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager?.registerDefaultNetworkCallback(cb)
        } else {
            val request = NetworkRequest.Builder().build()
            manager?.registerNetworkCallback(request, cb)
        }

    }

    /*
     * App update callback
     */

    override fun registerNeedsUpdate(updateCallback: (Boolean, String, String) -> Unit, warningCallback: (Boolean, String) -> Unit)
            : Subscriber {

        val subscriber: Subscriber = object : ServiceSubscriber() {
            override fun onReceive(data: Map<String, Any>) {
                // Every published map carries this key; only maps where it is false also hold the
                // other two keys read below.
                val needsUserCheckValue =  data[needsUserCheck] as Boolean
                if (!needsUserCheckValue) {
                    val minimumSafeVersion = data[minimumSafeVersionKey] as String
                    val updateValue = data[needsUpdateKey] as Boolean
                    updateCallback(
                        updateValue,
                        "1.3.5",
                        minimumSafeVersion
                    )
                } else {
                    warningCallback(needsUserCheckValue, "1.3.5")
                }
            }

            override fun onSubscribe(subscription: Subscription) {
                // The timer logic runs after the base class has handled the subscription.
                super.onSubscribe(subscription)
                onSubscribe()
            }

            override fun unsubscribe() {
                super.unsubscribe()
                onUnsubscribe()
            }
        }

        publisher.subscribe(subscriber)

        return subscriber
    }

    /**
     * Example: a fetched minimum of "1.4.0" compares greater than "1.3.5", so updateValue is true
     * and an update is published. With a minimum of "1.0.0" and a failed fetch, a warning is
     * published only if the last successful fetch is more than 24 hours old. Otherwise nothing is
     * sent.
     */
    private fun checkNeedsUpdate(fetchSuccessfull: Boolean) {
        val minimumSafeVersion = remoteConfig.getString(minimumSafeVersionKey)
        var fetchStart = remoteConfig.info.fetchTimeMillis
        var timeNow = Date().time
        try {
            val updateValue = compareVersions("1.3.5", minimumSafeVersion) < 0
            // An update is published even from cached values after a failed fetch, and any
            // successful fetch publishes a result, true or false.
            if (updateValue || fetchSuccessfull) {
                val response = mapOf(needsUpdateKey to updateValue,
                    minimumSafeVersionKey to minimumSafeVersion,
                    needsUserCheck to false)
                publisher.publish(response)
            } else if ((timeNow - fetchStart) > warningDelay) {
                val response = mapOf(needsUserCheck to true)
                publisher.publish(response)
            }
        } catch (e: java.lang.IllegalArgumentException) {
            LogUtils.d("MALLYA","Wrong number format on Firebase remote config")
        }
    }

    /*
     * Versions compare
     *
     * Expected string format is d.d.d, in which d is a number.
     * For example: 1.2.3 137.18.0
     */
    private fun compareVersions(currentVersion: String, minimumSafeVersion: String): Int {
        // Will throw java.lang.IllegalArgumentException in case of NumberFormatException
        try {
            // KotlinVersion compares major, then minor, then patch.
            val appVersion: KotlinVersion = getVersionFromString(currentVersion)
            val minVersion: KotlinVersion = getVersionFromString(minimumSafeVersion)

            return appVersion.compareTo(minVersion)
        } catch (e: NumberFormatException) {
            LogUtils.d("MALLYA","Wrong number format on Firebase remote config")
            // Rethrown as a plain IllegalArgumentException, which checkNeedsUpdate catches.
            throw IllegalArgumentException()
        }
    }

    private fun getVersionFromString(stringVersion: String): KotlinVersion {
        // Eliminates eventual trail, for example: 1.0.0-debug to 1.0.0
        var trailing = stringVersion.replaceAfter("-", "").replace("-", "")

        // For example, "1.0.0-debug" loses everything from the first dash and becomes ["1", "0",
        // "0"]. A string without a dash passes through unchanged, and "1.2" yields two parts and
        // is rejected.
        val unsafeVersion = trailing.split(".")

        if (unsafeVersion.size != 3) {
            throw IllegalArgumentException()
        }

        try {
            // toInt rejects empty parts, as in "1..2", and non-digits.
            val major = unsafeVersion[0].toInt()
            val minor = unsafeVersion[1].toInt()
            val patch = unsafeVersion[2].toInt()
            // KotlinVersion requires each part in 0..255, so "256.0.0" throws
            // IllegalArgumentException, which checkNeedsUpdate catches.
            return KotlinVersion(major, minor, patch)
        } catch (e: NumberFormatException) {
            LogUtils.d("MALLYA","Wrong number format on Firebase remote config")
            throw IllegalArgumentException()
        }
    }

    /*
     * Version timer
     */

    private fun onSubscribe() {
        // Each new subscription restarts the timer, giving an immediate fetch and then one every
        // 30 seconds.
        if (publisher.subscriberCount > 0) {
            // Cancel any previous timer
            versionCheckTimer?.cancel()

            // A new Timer is created each time because a cancelled Timer cannot schedule further
            // tasks.
            versionCheckTimer = Timer("version_check_timer")
            // The task runs on the timer's own background thread.
            versionCheckTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    fetchConfig()
                }
            }, 0, periodicFetchTime)
        }
    }

    private fun fetchConfig() {
        // The completion listener runs on the main thread, so checkNeedsUpdate and the callbacks
        // it triggers run there too.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    LogUtils.d("MALLYA","Remote config: fetchConfig status -> ${task.isSuccessful}")
                    checkNeedsUpdate(task.isSuccessful)
                }
    }

    private fun onUnsubscribe() {
        // Only the last unsubscribe stops the timer; network-triggered fetches continue
        // regardless.
        if (publisher.subscriberCount <= 0) {
            versionCheckTimer?.cancel()
        }
    }
}
