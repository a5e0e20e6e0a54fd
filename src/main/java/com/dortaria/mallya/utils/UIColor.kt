/*
 * Decides whether a color is too bright, for example to show darker content on top of it.
 */
package com.dortaria.mallya.utils

import android.graphics.Color

class UIColor {
    companion object {
        /**
         * WARNING: Use brightnessThreshold by % // ex: 70%
         */
        fun isTooBrightness(color: Int, brightnessThreshold: Double = 75.0): Boolean {
            // Weighted luma: yellow (255,255,0) gives 225.9, which is 0.886 of 255 and so reaches
            // the default 0.75.
            val brightness =
                Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114

            return (brightness / 255) >= (brightnessThreshold / 100)
        }
    }
}
