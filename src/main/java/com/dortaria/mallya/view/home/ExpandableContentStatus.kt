/*
 * Shows a collapsible status panel below the home status. It starts hidden and is toggled open or
 * closed by manageExpandableStatus. Each state method tints one shared animated vector border,
 * sets the message text and shows or hides a calibration button. Clicking that button while the
 * panel is open launches CalibrationActivity for deviceId, which the owner must set beforehand.
 * isDisplaying can be read from outside but changes only through open and close, and it also
 * decides whether touches are consumed.
 */
package com.dortaria.mallya.view.home

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.dortaria.mallya.R
import com.dortaria.mallya.view.calibration.CalibrationActivity
import com.dortaria.mallya.view.utils.setSafeClickListener

class ExpandableContentStatus(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private var defaultBorderRadius = 5f
    private var computedDimBorder = 5f
    var isDisplaying: Boolean = false
        private set
    /**
     * Both animations are loaded in init and passed to startAnimation when the panel closes or
     * opens.
     */
    private var animationUp: Animation?
    private var animationDown: Animation?
    private val vectorDrawable: AnimatedVectorDrawable
    /**
     * While this is null, clicks on the calibration button do nothing.
     */
    var deviceId: String? = null

    init {
        View.inflate(context, R.layout.view_easylog_expandable_status, this)
        // This single drawable is tinted and reused as the background in every state.
        vectorDrawable = context.getDrawable(R.drawable.status_vector_border) as AnimatedVectorDrawable
        // The panel starts hidden with isDisplaying false, so the first manageExpandableStatus
        // call opens it.
        visibility = View.GONE
        isDisplaying = false
        animationUp = AnimationUtils.loadAnimation(context, R.anim.expandable_slide_up)
        animationDown = AnimationUtils.loadAnimation(context, R.anim.expandable_slide_down)
        computedDimBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultBorderRadius, context.getResources().getDisplayMetrics())
        // The listener is registered once here. Clicks are then gated by isClickable, which only
        // open and close change, so the button does not respond while the panel is closed.
        findViewById<Button>(R.id.homeCalibrationButton).setSafeClickListener { v -> actionOnClickOnCalibrateButton(v) }
        findViewById<Button>(R.id.homeCalibrationButton).isClickable = false
    }

    /**
     * Returning isDisplaying consumes every touch while the panel is open, so touches do not reach
     * views beneath it. When the panel is closed it returns false, and events pass through.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return isDisplaying
    }

    private fun actionOnClickOnCalibrateButton(v: View) {
        // The clicked view's id is matched against the button's id; any other id is ignored.
        when (v.id) {
            findViewById<Button>(R.id.homeCalibrationButton).id -> {
                // Start CalibrationActivity only if deviceId is not null
                deviceId?.let {
                    val intent = Intent(context, CalibrationActivity::class.java)
                    // The activity receives the id under "deviceId" and a back label under
                    // "backTitle". It is started from this view's context.
                    intent.putExtra("deviceId", it)
                    intent.putExtra("backTitle", context.getString(R.string.bottom_navigation_injections))
                    context.startActivity(intent)
                }
            }
        }
    }

    fun closeExpandableContentStatus() {
        visibility = View.GONE
        isDisplaying = false
        findViewById<Button>(R.id.homeCalibrationButton).isClickable = false
        startAnimation(animationUp)
    }

    /**
     * The shared vector drawable's animation restarts each time the panel opens, then the
     * slide-down animation plays.
     */
    private fun openExpandableContentStatus() {
        visibility = View.VISIBLE
        isDisplaying = true
        findViewById<Button>(R.id.homeCalibrationButton).isClickable = true
        vectorDrawable.start()
        startAnimation(animationDown)
    }

    /**
     * The resource id is resolved to ARGB and applied to both the border drawable and the text.
     * Because the same drawable object is reused, each call replaces the previous tint rather than
     * adding a layer.
     */
    private fun setColorTint(color: Int) {
        val resources = context.getResources()
        val colorIntoInt = ResourcesCompat.getColor(resources,color, null)
        vectorDrawable.setTint(colorIntoInt)
        findViewById<ConstraintLayout>(R.id.expandableContentStatus).background = vectorDrawable
        findViewById<TextView>(R.id.contentStatus).setTextColor(colorIntoInt)
    }

    fun manageExpandableStatus() {
        if (isDisplaying) {
            closeExpandableContentStatus()
        } else {
            openExpandableContentStatus()
        }
    }

    /**
     * Both cases are grey with the button hidden. bondFail only picks the text: disconnected by
     * default, or bonding failure when true.
     */
    fun loadDisconnectView(bondFail: Boolean = false) {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_grey)
        if (!bondFail) {
            findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogDisconnected)
        } else {
            findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogBondingFail)
        }
    }

    fun loadEasylogReadyInjSeq() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_green)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogReadyToInjection)
    }

    fun doseSettingStarted() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_green)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogDoseSettingsInProgress)
    }

    fun injectionStarted() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_green)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogInjectionInProgress)
    }

    fun loadNotReadyToBeginInjection() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_orange)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogNotWellAssembled)
    }

    fun knobWaitingZero() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_orange)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogKnobWaitZero)
    }

    fun loadEasylogUnusableCharging() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_orange)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogUnusableCharging)
    }

    /**
     * warningMagnetOverflow and autocalibrationStarted show the calibration button and set its
     * label; every other state method hides it.
     */
    fun warningMagnetOverflow() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.VISIBLE
        setColorTint(R.color.home_easylog_status_red)
        findViewById<Button>(R.id.homeCalibrationButton).text = context.getString(R.string.home_status_initCalibrate)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogMagnetOverflow)
    }

    fun autocalibrationStarted() {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.VISIBLE
        setColorTint(R.color.home_easylog_status_red)
        findViewById<Button>(R.id.homeCalibrationButton).text = context.getString(R.string.home_status_initCalibrate)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogMagnetOverflow)
    }

    /**
     * additionalCode is passed to getString as a format argument, so it fills the placeholder in
     * the error string resource.
     */
    fun loadError(additionalCode: String) {
        findViewById<Button>(R.id.homeCalibrationButton).visibility = View.GONE
        setColorTint(R.color.home_easylog_status_red)
        findViewById<TextView>(R.id.contentStatus).text = context.getString(R.string.easylogstab_status_easylogErrorReset, additionalCode)
    }
}
