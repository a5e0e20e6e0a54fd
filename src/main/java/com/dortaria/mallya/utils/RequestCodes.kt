/*
 * Maps each named request to the integer code it is sent with.
 */
package com.dortaria.mallya.utils

enum class RequestCodes(val code: Int) {
    MountingEventRequest(1)
}
