/*
 * Maps each alert level to the single raw byte sent to the peripheral.
 */
package com.dortaria.mallya.ble.services.standard.immediate_alert

enum class AlertLevel(val raw: Byte) {
    None(0x00),
    MidAlert(0x01),
    HighAlert(0x02)
}
