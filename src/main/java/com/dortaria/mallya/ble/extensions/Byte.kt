/*
 * Tests one bit of a byte; position zero is the least significant bit.
 */
package com.dortaria.mallya.ble.extensions

fun Byte.readBooleanBit(position: Int) = toInt().shr(position).and(1) == 1
