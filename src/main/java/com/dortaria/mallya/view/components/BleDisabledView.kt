/*
 * Inflates the ble_disabled_view layout into this ConstraintLayout on construction; it has no
 * further behavior or state.
 */
package com.dortaria.mallya.view.components

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R

class BleDisabledView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.ble_disabled_view, this)
    }
}
