package com.dortaria.mallya.utils

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Offline, as here, every fetch fails, so the service compares "1.3.5" with the minimum_safe_version
 * it already holds (set below as the remote config default).
 */
@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun waitUntil(seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun theMinimumSafeVersionDecidesWhetherAnUpdateIsNeeded() {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        val service = FirebaseRemoteConfigService(context)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The SDK writes its defaults on a pool of threads: each write is awaited before the next.
        waitUntil(60) { remoteConfig.getString("minimum_safe_version") == "0.0.0" }

        // Each registration fetches at once, then checks the version it holds.
        fun toldWith(minimumSafeVersion: String, waitSeconds: Int = 10): List<String> {
            remoteConfig.setDefaultsAsync(mapOf("minimum_safe_version" to minimumSafeVersion))
            waitUntil(60) { remoteConfig.getString("minimum_safe_version") == minimumSafeVersion }
            assertEquals(minimumSafeVersion, remoteConfig.getString("minimum_safe_version"))
            val told = mutableListOf<String>()
            val subscriber = service.registerNeedsUpdate(
                { needsUpdate, current, minimum -> told += "update $needsUpdate $current $minimum" },
                { needsCheck, current -> told += "check $needsCheck $current" }
            )
            waitUntil(waitSeconds) { told.isNotEmpty() }
            subscriber.unsubscribe()
            return told
        }

        assertEquals(listOf("update true 1.3.5 1.10.0"), toldWith("1.10.0"))
        // No update needed: with no successful check yet, the user is asked to check instead.
        assertEquals(listOf("check true 1.3.5"), toldWith("1.3.5"))
        assertEquals(emptyList<String>(), toldWith("1.x.0", waitSeconds = 3))
    }
}
