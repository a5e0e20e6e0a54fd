/*
 * Wraps a view click handler and drops any click that comes within defaultInterval milliseconds of
 * the last click passed through, timed by elapsedRealtime.
 */
package com.dortaria.mallya.view.utils

import android.os.SystemClock
import android.view.View

class SafeClickListener( private val defaultInterval: Int, private val onSafeClick: (View) -> Unit ): View.OnClickListener {

    private var lastTimeClicked: Long = 0

    override fun onClick(view: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < this.defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(view)
    }
}
