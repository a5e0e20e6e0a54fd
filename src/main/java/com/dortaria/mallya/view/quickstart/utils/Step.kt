/*
 * Holds a step's display text, a time window and a key. Callers test a time value against the
 * window with currentIsInRangeTime.
 */
package com.dortaria.mallya.view.quickstart.utils

import android.text.SpannableString

class Step() {
    var stepString: SpannableString = SpannableString("")
        private set
    private var startTime = 0
    private var endTime = 0
    var stepKey = 0
        private set

    constructor(stepString: SpannableString, startTime: Int, endTime: Int, stepKey: Int) : this() {
        this.stepString = stepString
        this.startTime = startTime
        this.endTime = endTime
        this.stepKey = stepKey
    }

    constructor(stepString: String, startTime: Int, endTime: Int, stepKey: Int) : this() {
        this.stepString = SpannableString(stepString)
        this.startTime = startTime
        this.endTime = endTime
        this.stepKey = stepKey
    }

    constructor(stepString: String, videoTime: Int) : this(stepString, 0, videoTime, 0)

    /**
     * Both ends are inclusive: with startTime 0 and endTime 5000, times 0 and 5000 are in range
     * and 5001 is not.
     */
    fun currentIsInRangeTime(time: Int): Boolean {
        return (time <= this.endTime && this.startTime <= time)
    }
}
