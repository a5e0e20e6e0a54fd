/*
 * Contract for registering an update callback (flag plus two version strings) and a warning
 * callback (flag plus one version string).
 */
package com.dortaria.mallya.utils

import com.dortaria.mallya.ble.base.stream.Subscriber

interface AppUpdateChecker {

    fun registerNeedsUpdate(updateCallback: (Boolean, String, String) -> Unit,
                warningCallback: (Boolean, String ) -> Unit) : Subscriber
}
