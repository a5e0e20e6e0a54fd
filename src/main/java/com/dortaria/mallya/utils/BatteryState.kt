/*
 * Mutable battery status: a display level, with the low and charging flags both false by default.
 */
package com.dortaria.mallya.utils

class BatteryState(var state: BatteryStates, var low: Boolean = false, var charging: Boolean = false)
