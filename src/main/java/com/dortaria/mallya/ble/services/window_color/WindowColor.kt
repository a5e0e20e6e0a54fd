/*
 * Declares WindowColor, an empty class with no fields or methods.
 */
package com.dortaria.mallya.ble.services.window_color

class WindowColor
