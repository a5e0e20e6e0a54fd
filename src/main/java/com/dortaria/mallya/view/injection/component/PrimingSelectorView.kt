/*
 * A two-option toggle between priming and injection, where each option is an icon and a label
 * inside a clickable ConstraintLayout. setClickListener sets the starting selection and stores a
 * callback. A tap on either option restyles both options and then reports the new isPriming value
 * through that callback. isPriming is written only by selectPriming and selectInjection, so it
 * matches the option they last styled. Before setClickListener runs, taps still restyle the
 * options, but no callback fires.
 */
package com.dortaria.mallya.view.injection.component

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R

class PrimingSelectorView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    /**
     * Null until setClickListener is called, so earlier taps change isPriming without notifying
     * anyone.
     */
    private var isPrimingUpdated: ((Boolean) -> Unit)? = null
    var isPriming = false
        private set

    init {
        inflate(context, R.layout.view_priming_switch, this)
        findViewById<ConstraintLayout>(R.id.primingConstraint).setOnClickListener(this::onClickOnPriming)
        findViewById<ConstraintLayout>(R.id.injectionConstraint).setOnClickListener(this::onClickOnInjection)
    }

    /**
     * Setting the starting selection here does not invoke the callback; only user taps do.
     */
    fun setClickListener(isPriming: Boolean, isPrimingUpdated: (Boolean) -> Unit) {
        this.isPrimingUpdated = isPrimingUpdated
        if (isPriming) {
            selectPriming()
        } else {
            selectInjection()
        }
    }

    // click listeners
    private fun onClickOnPriming(view: View) {
        // The view acts only when the click came from the priming container.
        if (view.id == findViewById<ConstraintLayout>(R.id.primingConstraint).id) {
            selectPriming()
            // The callback runs after the restyle, so it receives the updated value.
            isPrimingUpdated?.invoke(isPriming)
        }
    }

    private fun onClickOnInjection(view: View) {
        if (view.id == findViewById<ConstraintLayout>(R.id.injectionConstraint).id) {
            selectInjection()
            isPrimingUpdated?.invoke(isPriming)
        }
    }

    /**
     * The selected option gets the activated state, a white icon tint and the selected label
     * background, while the other option gets a grey tint and the unselected styling;
     * selectInjection does the mirror image.
     */
    private fun selectPriming() {
        isPriming = true
        findViewById<ImageView>(R.id.primingImageView).isActivated = true
        findViewById<ImageView>(R.id.primingImageView).setColorFilter(
            context.getColor(R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<TextView>(R.id.primingTextView).setTextColor(
            context.getColor(R.color.injection_textview_selected_black)
        )
        findViewById<TextView>(R.id.primingTextView).setBackgroundResource(R.drawable.priming_switch_textview_selected)
        // unselection injection
        findViewById<ImageView>(R.id.injectionImageView).isActivated = false
        findViewById<ImageView>(R.id.injectionImageView).setColorFilter(
            context.getColor(R.color.grey),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<TextView>(R.id.injectionTextView).setBackgroundResource(R.drawable.priming_switch_textview_unselected)
        findViewById<TextView>(R.id.injectionTextView).setTextColor(
            context.getColor(R.color.injection_textview_unselection_grey)
        )
    }

    private fun selectInjection() {
        isPriming = false
        findViewById<ImageView>(R.id.primingImageView).isActivated = false
        findViewById<ImageView>(R.id.primingImageView).setColorFilter(
            context.getColor(R.color.grey),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<ImageView>(R.id.injectionImageView).isActivated = true
        findViewById<ImageView>(R.id.injectionImageView).setColorFilter(
            context.getColor(R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<TextView>(R.id.primingTextView).setTextColor(
            context.getColor(R.color.injection_textview_unselection_grey)
        )
        findViewById<TextView>(R.id.primingTextView).setBackgroundResource(R.drawable.priming_switch_textview_unselected)
        // selection injection
        findViewById<TextView>(R.id.injectionTextView).setBackgroundResource(R.drawable.priming_switch_textview_selected)
        findViewById<TextView>(R.id.injectionTextView).setTextColor(
            context.getColor(
                R.color.injection_textview_selected_black
            )
        )
    }


}
