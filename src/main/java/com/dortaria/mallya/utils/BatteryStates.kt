/*
 * Battery display levels: a hidden state, four 25% bands, and full while plugged in.
 */
package com.dortaria.mallya.utils

enum class BatteryStates {
    BATTERY_NOT_DISPLAYING,
    BATTERY_UNDER_25,
    BATTERY_UNDER_50,
    BATTERY_UNDER_75,
    BATTERY_UNDER_100,
    BATTERY_FULL_CHARGED_AND_PLUGED
}
