/*
 * Shows an injection's dose and, while no dose increment is set, draws attention to the plus
 * button with a pulsing highlight and a two-line prompt. updateDoseText is the entry point. On its
 * first call it records whether that first injection already had an increment and fills in the
 * prompt text. It then formats the dose and passes control to showDoseToSpecify. The recorded
 * first value decides whether the prompt is hidden once an increment appears, so a view that
 * started without one keeps its prompt visible.
 */
package com.dortaria.mallya.view.injection.component

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection
import java.text.DecimalFormat

class DosePickerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Stays null until the first updateDoseText call, then holds that injection's hasIncrementSet
     * and is not changed again; showDoseToSpecify force-unwraps it, so it relies on updateDoseText
     * setting it first.
     */
    private var initialInjectionHasIncrementSet: Boolean? = null

    init {
        inflate(context, R.layout.view_dose_picker, this)
    }

    fun updateDoseText(currentInjection: Injection, fadingEnabled: Boolean = true) {
        if (initialInjectionHasIncrementSet == null) {
            initialInjectionHasIncrementSet = currentInjection.hasIncrementSet
            setTextDoseNotRecorded()
        }

        findViewById<TextView>(R.id.incrementDosePickerText).text =
            if (currentInjection.hasIncrementSet) {

                // drug is force-unwrapped, so an injection with an increment set but no drug
                // throws here.
                val minDose = currentInjection.drug!!.stepDose

                val decimalFormat = DecimalFormat()

                // Steps below one unit show one decimal and larger steps show none: a stepDose of
                // 0.5 with a dose of 2.5 gives "2.5", while a stepDose of 2 with a dose of 4 gives
                // "4".
                if (minDose < 1) {
                    decimalFormat.minimumFractionDigits = 1
                    decimalFormat.maximumFractionDigits = 1
                } else {
                    decimalFormat.minimumFractionDigits = 0
                    decimalFormat.maximumFractionDigits = 0
                }

                "${decimalFormat.format(currentInjection.dose)} ${context.getString(R.string.common_insulinUnit)}"
            } else {
                "?"
            }

        showDoseToSpecify(currentInjection.hasIncrementSet, fadingEnabled)
    }


    private fun showDoseToSpecify(hasIncrementSet: Boolean, fadingEnabled: Boolean) {
        // Cancelling any running animation first stops a pulse started by an earlier call from
        // carrying on over the new state.
        findViewById<ImageButton>(R.id.plusButton).animation?.cancel()
        findViewById<ImageView>(R.id.incrementDosePickerTextBackground).animation?.cancel()

        if (hasIncrementSet) {
            findViewById<ImageButton>(R.id.plusButton).clearAnimation()
            findViewById<ImageView>(R.id.incrementDosePickerTextBackground).clearAnimation()
            findViewById<ImageButton>(R.id.plusButton).setBackgroundResource(0)
            findViewById<ImageView>(R.id.incrementDosePickerTextBackground).visibility =
                INVISIBLE


            // The prompt is hidden only if the view started with an increment set; if it started
            // without one, the prompt stays on screen after the user sets a dose.
            if (initialInjectionHasIncrementSet!!) {
                findViewById<TextView>(R.id.doseToSpecifyTextView).visibility = INVISIBLE
            }

        } else {
            // With fading disabled this branch changes nothing, so the views keep whatever state
            // earlier calls left them in.
            if (fadingEnabled) {
                findViewById<ImageView>(R.id.incrementDosePickerTextBackground).visibility =
                    VISIBLE
                findViewById<TextView>(R.id.doseToSpecifyTextView).visibility = VISIBLE

                val animation = AnimationUtils.loadAnimation(context, R.anim.anim_dose_button)
                // One AnimationSet is given to both the button and the background so they pulse
                // together.
                val animationSet = AnimationSet(false)
                animationSet.addAnimation(animation)

                findViewById<ImageButton>(R.id.plusButton).setBackgroundResource(R.drawable.background_dose_to_specify_button)

                findViewById<ImageButton>(R.id.plusButton).animation = animationSet
                findViewById<ImageButton>(R.id.plusButton).animation.start()

                findViewById<ImageView>(R.id.incrementDosePickerTextBackground).animation =
                    animationSet
                findViewById<ImageView>(R.id.incrementDosePickerTextBackground).animation.start()

            }

        }
    }

    private fun setTextDoseNotRecorded() {
        val doseNotRecorded: Spannable =
            SpannableString(context.resources.getString(R.string.dose_picker_dose_not_recorded))
        val doseToSpecify: Spannable =
            SpannableString(context.resources.getString(R.string.dose_picker_dose_please_enter))
        // Only the second line is coloured; the first line keeps the TextView's own text colour.
        doseToSpecify.setSpan(
            ForegroundColorSpan(context.getColor(R.color.default_text_color_dark)),
            0,
            doseToSpecify.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val builder = SpannableStringBuilder()
        builder.append(doseNotRecorded)
        builder.appendLine()
        builder.append(doseToSpecify)

        findViewById<TextView>(R.id.doseToSpecifyTextView).text = builder
    }
}
