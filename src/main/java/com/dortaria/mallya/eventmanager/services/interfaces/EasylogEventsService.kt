/*
 * Hands out an EasylogEventsReceiver, which callers fill with per-device event callbacks.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver

interface EasylogEventsService {
        fun registerEventsReceiver(
    ) : EasylogEventsReceiver
}
