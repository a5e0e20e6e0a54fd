/*
 * Tests one bit of a short; position zero is the least significant bit.
 */
package com.dortaria.mallya.ble.extensions

fun Short.readBooleanBit(position: Int) = toInt().shr(position).and(1) == 1
