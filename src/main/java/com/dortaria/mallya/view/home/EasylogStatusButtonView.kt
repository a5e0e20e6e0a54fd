/*
 * Draws a rounded status button with a title, an arrow and a fading anchor backdrop, and restyles
 * it for each device state. The init block inflates the layout, caches the child views and two
 * rotation animations, then shows the unpaired look. Each public load or state method sets
 * isFilled, then calls one of two tint methods and sets the title text. The outlined style goes
 * through setColorViewTint and the filled style through setColorViewTintFilled. flipArrow toggles
 * isStatusOpened and redraws with the stored currentColor and isFilled, so the open or closed look
 * stays in step with the last state shown.
 */
package com.dortaria.mallya.view.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.dortaria.mallya.R

class EasylogStatusButtonView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * This is a color resource id, not a resolved ARGB value. Both tint methods store their
     * argument here, so flipArrow can redraw with the last color used.
     */
    private var currentColor = R.color.home_easylog_status_orange
    private var defaultBorderRadius = 5f
    /**
     * This starts equal to the dp value and becomes pixels in initAndFindViews; for example, 5dp
     * on a screen with density 2.0 becomes 10px.
     */
    private var computedDimBorder = 5f
    /**
     * This is true while the arrow is in the opened position. Both tint methods read it to pick
     * between the opened and closed looks.
     */
    private var isStatusOpened: Boolean = false
    /**
     * This decides which tint method flipArrow uses for its redraw. Each load or state method sets
     * it before tinting.
     */
    private var isFilled: Boolean = false
    private lateinit var anchor: View
    private lateinit var statusBackgroundLayout: View
    private lateinit var arrowImageView: ImageView
    private lateinit var statusTitleEasylog: TextView
    private lateinit var rotateUpAnim: Animation
    private lateinit var rotateDownAnim: Animation

    init {
        // The layout is inflated with this view as parent, so the findViewById calls in
        // initAndFindViews find its children. The calls in init must keep this order, because
        // loadUnpairedView uses the lateinit fields.
        View.inflate(context, R.layout.view_easylog_status_button, this)
        initAndFindViews()
        loadUnpairedView()
    }

    private fun initAndFindViews() {
        anchor = findViewById(R.id.statusBackgroundAnchor) as FrameLayout
        statusBackgroundLayout = findViewById(R.id.statusBackgroundLayout)
        arrowImageView = findViewById(R.id.arrowImageViewFront) as ImageView
        statusTitleEasylog = findViewById(R.id.statusTitleEasylogFront) as TextView
        rotateUpAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_up_animation)
        rotateDownAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_down_animation)
        computedDimBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultBorderRadius, context.getResources().getDisplayMetrics())
    }


    /**
     * The animation is chosen from the state before the toggle: an opened arrow plays rotate-up
     * and a closed one plays rotate-down. The redraw then runs after isStatusOpened has flipped.
     */
    fun flipArrow() {
        if (isStatusOpened) {
            arrowImageView.setAnimation(rotateUpAnim)
        } else {
            arrowImageView.setAnimation(rotateDownAnim)
        }
        arrowImageView.requestLayout()
        // animation returns the Animation just passed to setAnimation, so this call starts the
        // selected rotation.
        arrowImageView.animation.start()
        isStatusOpened = !isStatusOpened
        if (isFilled) {
            setColorViewTintFilled(currentColor)
        } else {
            setColorViewTint(currentColor)
        }
    }

    /**
     * This draws the outlined style on a new GradientDrawable. When opened, the anchor is filled
     * with the color and fades to 0.6 alpha over 100ms, the shape is solid and the title turns
     * white. When closed, the anchor fades to 0 over 150ms, the shape gets only a 5px stroke and
     * the title takes the color.
     */
    private fun setColorViewTint(color: Int) {
        val shapeDrawable = GradientDrawable()
        val resource = context.resources
        val colorIntoInt = ResourcesCompat.getColor(resource,color, null)
        shapeDrawable.cornerRadius = computedDimBorder
        if (isStatusOpened) {
            anchor.setBackgroundColor(colorIntoInt)
            anchor.animate().setDuration(100).alpha(0.6f)
            shapeDrawable.setColor(colorIntoInt)
            statusTitleEasylog.setTextColor(ResourcesCompat.getColor(resource,R.color.home_easylog_status_white, null))
        } else {
            anchor.animate().setDuration(150).alpha(0.0f)
            shapeDrawable.setStroke(5, colorIntoInt)
            statusTitleEasylog.setTextColor(colorIntoInt)
        }
        statusBackgroundLayout.background = shapeDrawable
        currentColor = color
    }


    /**
     * This draws the filled style: the shape is always solid in the color. The title is black when
     * opened and white when closed, and the anchor fades the same way as in setColorViewTint.
     */
    private fun setColorViewTintFilled(color: Int) {
        val shapeDrawable = GradientDrawable()
        val resource = context.resources
        val colorIntoInt = ResourcesCompat.getColor(resource,color, null)
        shapeDrawable.setColor(colorIntoInt)
        shapeDrawable.cornerRadius = computedDimBorder
        if (isStatusOpened) {
            anchor.setBackgroundColor(colorIntoInt)
            anchor.animate().setDuration(100).alpha(0.6f)
            statusTitleEasylog.setTextColor(ResourcesCompat.getColor(resource,R.color.home_easylog_status_black, null))
        } else {
            anchor.animate().setDuration(150).alpha(0.0f)
            statusTitleEasylog.setTextColor(ResourcesCompat.getColor(resource,R.color.home_easylog_status_white, null))
        }
        statusBackgroundLayout.background = shapeDrawable
        currentColor = color
    }

    private fun setText(textToSet: String) {
        (findViewById(R.id.statusTitleEasylogFront) as TextView).text = textToSet
    }

    /**
     * The arrow becomes visible, but the title and color are kept from whatever was shown before.
     */
    fun loadPairedView() {
        isFilled = false
        arrowImageView.visibility = View.VISIBLE
        setColorViewTint(currentColor)
    }

    /**
     * When the view is opened, flipArrow first closes it and redraws with the old color. The final
     * setColorViewTint call then replaces that with orange.
     */
    fun loadUnpairedView() {
        isFilled = false
        if (isStatusOpened) {
            flipArrow()
        }
        (findViewById(R.id.statusTitleEasylogFront) as TextView).text = context.getString(R.string.common_pair)
        arrowImageView.visibility = View.INVISIBLE
        setColorViewTint(R.color.home_easylog_status_orange)
    }

    /**
     * INVISIBLE hides the icon but keeps its layout space, so neighbouring views do not shift.
     */
    fun setWarningVisible(visible:Boolean){
        val imgView = findViewById(R.id.bondFailIconFront) as ImageView
        if(visible){
            imgView.visibility = View.VISIBLE
        }
        else
        {
            imgView.visibility = View.INVISIBLE
        }
    }


    fun loadDisconnectView() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_grey)
        val textToSet = context.getString(R.string.home_status_disconnect)
        setText(textToSet)
    }

    fun loadEasylogReadyInjSeq() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_green)
        val textToSet = context.getString(R.string.home_status_easylogReadyToInjection)
        setText(textToSet)
    }

    fun doseSettingStarted() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_green)
        val textToSet = context.getString(R.string.home_status_easylogDoseSettingsInProgress)
        setText(textToSet)
    }

    fun injectionStarted() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_green)
        val textToSet = context.getString(R.string.home_status_easylogInjectionInProgress)
        setText(textToSet)
    }

    /**
     * knobWaitingZero and loadNotReadyToBeginInjection give an identical orange outlined look with
     * the same text.
     */
    fun knobWaitingZero() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_orange)
        val textToSet = context.getString(R.string.home_status_notReady)
        setText(textToSet)
    }

    fun loadNotReadyToBeginInjection() {
        isFilled = false
        setColorViewTint(R.color.home_easylog_status_orange)
        val textToSet = context.getString(R.string.home_status_notReady)
        setText(textToSet)
    }

    /**
     * warningMagnetOverflow, autocalibrationStarted and loadError all switch to the filled red
     * style with the same error text, so a later flipArrow also redraws filled.
     */
    fun warningMagnetOverflow() {
        isFilled = true
        setColorViewTintFilled(R.color.home_easylog_status_red)
        val textToSet = context.getString(R.string.home_status_error)
        setText(textToSet)
    }

    fun autocalibrationStarted() {
        isFilled = true
        setColorViewTintFilled(R.color.home_easylog_status_red)
        val textToSet = context.getString(R.string.home_status_error)
        setText(textToSet)
    }

    fun loadError() {
        isFilled = true
        setColorViewTintFilled(R.color.home_easylog_status_red)
        val textToSet = context.getString(R.string.home_status_error)
        setText(textToSet)
    }
}
