/*
 * Holds the string keys that screens use to put values into Intent extras and read them back, so
 * that sender and receiver always share one spelling for each key.
 */
package com.dortaria.mallya.utils

class IntentsUtils {
    companion object {
        const val tabIdToChange = "tabIdToChange"
        const val idDrugToSelect = "idDrugToSelect"
        const val isComeFromNavigationActivity = "isComeFromNavigationActivity"
        /**
         * The stored key is "idSelectedInjection", not the constant's name, so callers must always
         * go through this constant rather than typing the key.
         */
        const val injectionId = "idSelectedInjection"
        const val slot = "slot"
        const val drugId = "drugId"
        const val callback = "callback"
        const val endDate = "endDate"
        const val nbDays = "nbDays"
        const val deviceId = "deviceId"
        /**
         * The A and B keys let one Intent carry two device ids alongside the plain deviceId key.
         */
        const val deviceIdA = "deviceIdA"
        const val deviceIdB = "deviceIdB"
        const val isComeFromFullQuickStart = "isComeFromFullQuickStart"
        const val videoFilePath = "videoFilePath"
        const val termsOfUseFromSettings = "termsOfUseFromSettings"
        const val privacyFromSettings = "privacyFromSettings"
        const val selectionSourceActivity = "selectionSourceActivity"
        const val penModelId = "penModelId"
        const val backTitle = "backTitle"
    }
}
