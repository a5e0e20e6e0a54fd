/*
 * Drives onClick from a Runnable that reposts itself on the main looper. touchedView is the state
 * shared between onTouch and that Runnable: it is non-null only while a press is held.
 */
package com.dortaria.mallya.view.utils

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Runs onClick when the view is pressed, then again every 100 ms after a 400 ms hold, until the
 * finger is lifted.
 */
class RepeatListener(private val onClick: (View) -> Unit) : View.OnTouchListener {

    private val handler = Handler(Looper.getMainLooper())
    private var touchedView: View? = null

    private val repeat = object : Runnable {
        override fun run() {
            touchedView?.let {
                onClick(it)
                // Reposts only while a view is held, so setting touchedView to null ends the loop
                // even if a post is already queued.
                handler.postDelayed(this, 100)
            }
        }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Drops any repeat still pending from an earlier press before this press starts
                // its own.
                handler.removeCallbacks(repeat)
                touchedView = view
                view.isPressed = true
                onClick(view)
                handler.postDelayed(repeat, 400)
                // Returning true consumes the down, so this listener also receives the up or
                // cancel that stops the repeat.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(repeat)
                touchedView?.isPressed = false
                touchedView = null
                return true
            }
        }
        // Other actions, such as moves, are not consumed and do not stop the repeat.
        return false
    }
}
