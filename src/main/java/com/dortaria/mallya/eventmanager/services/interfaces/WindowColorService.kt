/*
 * Reads or writes a device's WindowColor. readWindowColor returns nothing, so the color arrives
 * through the callback given to register along with the device id.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.window_color.WindowColor
import com.dortaria.mallya.ble.services.window_color.WindowColorServiceReceiver

interface WindowColorService {

    fun readWindowColor(deviceId: String)
    fun writeWindowColor(deviceId: String, color: WindowColor)

    fun register(windowColorCallback: (String, WindowColor) -> Unit): WindowColorServiceReceiver

}
