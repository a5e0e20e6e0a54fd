/*
 * Turns a tap on a RecyclerView row into a callback with that row's adapter position. ACTION_DOWN
 * records the row under the finger, keeps a copy of the event and highlights the row by activating
 * it. A vertical move of more than 100px clears the highlight. Any other action fires the callback
 * if the row is still activated and no callback ran in the last second. onTouch always returns
 * false, so the RecyclerView still receives every event for scrolling.
 */
package com.dortaria.mallya.view.home

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dortaria.mallya.utils.LogUtils

import java.util.Timer
import java.util.TimerTask

import kotlin.math.pow
import kotlin.math.sqrt

class InjectionHistoryTouchListener(private val recyclerView: RecyclerView, private val clickCallback: (Int) -> Unit) : View.OnTouchListener {

    /**
     * clickedView and firstMotionEvent carry one gesture's state from ACTION_DOWN to its ending
     * action.
     */
    private var clickedView: View? = null
    private var firstMotionEvent: MotionEvent? = null
    private val timerDuration = 1000L
    /**
     * This is volatile because the Timer's background thread writes it while the UI thread reads
     * it.
     */
    @Volatile private var clicked: Boolean = false
    private var timer: Timer? = null

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        LogUtils.d("MALLYA", "TOUCH EVENT: ${event!!.action}")

        // Events with a non-zero action index clear the highlight, so they can never trigger a
        // click.
        if (event.actionIndex == 0) {

            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    clickedView = recyclerView.findChildViewUnder(event.x, event.y)
                    // The copy is needed because the passed event object can be reused after
                    // dispatch, and it is recycled when the gesture ends.
                    firstMotionEvent = MotionEvent.obtain(event)
                    clickedView?.isActivated = true
                }

                MotionEvent.ACTION_MOVE -> {
                    firstMotionEvent?.let {
                        // The x term is zero, so only vertical travel counts: a down at y=300 and
                        // a move to y=410 give 110, which cancels the click.
                        val moveDistance = sqrt(0.0.pow(2.0) + (event.y.toDouble() - firstMotionEvent!!.y).pow(2.0))
                        LogUtils.d("MALLYA", "TOUCH EVENT DISTANCE: $moveDistance")
                        if (moveDistance > 100) {
                            clickedView?.isActivated = false
                        }
                    }

                }

                else -> {
                    firstMotionEvent?.recycle()
                    firstMotionEvent = null

                    if (clickedView?.isActivated == true) {
                        if (clickedView != null && !clicked) {
                            clickCallback(recyclerView.getChildAdapterPosition(clickedView!!))
                            timer = Timer()
                            // Blocks further callbacks for timerDuration (1000 ms); the Timer's
                            // thread ends, then resets the flag.
                            clicked = true
                            timer!!.schedule(object : TimerTask() {
                                override fun run() {
                                    timer?.cancel()
                                    clicked = false
                                }
                            }, timerDuration)
                        }

                        LogUtils.d("MALLYA", "CALL CALLBACK !!!!!!!!!!!!!!")
                    }

                    // The highlight is cleared after every ending action, whether or not the
                    // callback ran.
                    clickedView?.isActivated = false
                }
            }
        } else {
            clickedView?.isActivated = false
        }

        return false
    }
}
