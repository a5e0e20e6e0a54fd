/*
 * Runs a step-by-step calibration screen for one device. onCreate finds the views, sets up the
 * video player and app bar, observes the view model's currentStep and then asks the view model to
 * load the device named by the "deviceId" extra. Each non-null step goes to onStepChange, which
 * sets the bottom button's label, visibility and click handler, then fills either the video panel
 * or the image panel. Both panels take their text from getTextResource; the video panel takes its
 * clip from getVideoResource and the image panel its drawable and tint from getImageResource. A
 * button press either asks the view model for the next step or closes the screen, depending on
 * which handler the current step installed.
 */
package com.dortaria.mallya.view.calibration

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.calibration.CalibrationViewModel

class CalibrationActivity : DortariaActivity<CalibrationViewModel>(){

    // Declaration of UI components
    private var videoStepView: View? = null
    private var videoView: VideoView? = null
    private var videoText: TextView? = null
    private var imageStepView: View? = null
    private var imageView: ImageView? = null
    private var imageText: TextView? = null

    // Bottom bar buttons declaration
    private var bottomButtonView: ConstraintLayout? = null
    private var bottomButton: TextView? = null
    private var bottomButtonImageView: ImageView? = null

    // Device ID
    private var deviceId: String? = null

    /*********************************************************/
    /******************** ONCREATE  **************************/
    /*********************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calibration_activity)

        /******************** GET UI COMPONENTS *********************/
        videoStepView = findViewById(R.id.calibration_videoStepView)
        imageStepView = findViewById(R.id.calibration_imageStepView)
        imageView = findViewById(R.id.calibration_imageImage)
        bottomButton = findViewById(R.id.nextButtonTextView)
        bottomButtonView = findViewById(R.id.nextButton)
        bottomButtonImageView = findViewById(R.id.nextButtonImageView)

        // This handler is in place before any step arrives; onStepChange installs the handler that
        // fits each step.
        bottomButtonView?.setSafeClickListener(this::onNextButtonClick)

        videoText = findViewById(R.id.calibration_videoText)
        imageText = findViewById(R.id.calibration_imageText)
        videoView = findViewById(R.id.calibration_videoView)

        /******************** VIDEO CONFIG  ************************/
        val mediaController = MediaController(this)

        videoView?.setMediaController(mediaController)

        // Each new URI set by displayVideoStep is prepared again, so every step's clip starts on
        // its own and plays once. The controller is re-anchored to the video view whenever the
        // video size changes.
        videoView?.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.setOnVideoSizeChangedListener { _, _, _ ->
                mediaController.setAnchorView(videoView!!)
            }
            mediaPlayer.isLooping = false
            mediaPlayer.start()
        }

        /******************** APPBAR CONFIG ************************/
        this.appBarTitle = getString(R.string.calibration_title)
        // The back title comes from the launching intent and is null when that extra is absent.
        this.appBarBackTitle = intent.getStringExtra("backTitle")
        this.setUpAppBar()

        /******************** VIEWMODEL OBSERVE  *******************/
        this.viewModel.currentStep.observe(this) {
            // Null steps are ignored, so the screen keeps showing the last step it received.
            if (it != null) {
                this.onStepChange(it)
            }
        }

        // The activity needs a "deviceId" extra; if the intent has none, the !! on the next line
        // throws NullPointerException and onCreate fails.
        this.deviceId = intent.getStringExtra("deviceId")
        this.viewModel.loadDevice(deviceId = this.deviceId!!)
    }

    /*****************************************************************************/
    /******************************   NEXT BUTTON CLICK  *************************/
    /*****************************************************************************/
    fun onNextButtonClick(v: View) {
        // Acts only when the clicked view is the bottom button; clicks from any other view do
        // nothing.
        val id = v.id
        if (this.bottomButtonView != null && id == bottomButtonView!!.id) {
            // Move the calibration to its next step
            this.viewModel.toNextStep()
        }
    }

    /**
     * Installed only for CalibrationFinishedStep, where the same bottom button closes the activity
     * instead of advancing.
     */
    fun onFinishButtonClick(v: View) {
        val id = v.id
        if (this.bottomButtonView != null && id == bottomButtonView!!.id) {
            finish()
        }
    }

    /*****************************************************************************/
    /******************************   CALIBRATION STEP CHANGE  *******************/
    /*****************************************************************************/
    private fun onStepChange(step: CalibrationViewModel.CalibrationStep) {
        // The button is made visible first; the branches below hide it again for steps that have
        // no user action.
        this.bottomButtonView?.visibility = View.VISIBLE

        when (step) {
            CalibrationViewModel.CalibrationStep.CalibrationStepOne,
            CalibrationViewModel.CalibrationStep.CalibrationStepTwo -> {
                bottomButton?.text = getString(R.string.common_next)
                bottomButtonView?.visibility = View.VISIBLE
                bottomButtonImageView?.visibility = View.VISIBLE
                // CalibrationFinishedStep swaps in onFinishButtonClick, so the next-step handler
                // is restored here; without this, a later step one or two would close the screen
                // on tap.
                bottomButtonView?.setSafeClickListener(this::onNextButtonClick)
                displayVideoStep(step)
            }

            CalibrationViewModel.CalibrationStep.CalibrationStepThree -> {
                // There is no button in step three, so this screen moves on only when currentStep
                // changes.
                bottomButtonView?.visibility = View.INVISIBLE
                displayVideoStep(step)
            }

            CalibrationViewModel.CalibrationStep.CalibrationFinishedStep -> {
                // The button stays visible from the line above, but its arrow image is hidden and
                // its label becomes the end text.
                bottomButton?.text = getString(R.string.calibration_end)
                bottomButtonImageView?.visibility = View.INVISIBLE
                bottomButtonView?.setSafeClickListener(this::onFinishButtonClick)
                displayImageStep(step)
            }

            // This step shows a video even though it is not a numbered step; getVideoResource
            // falls back to its default clip for it.
            CalibrationViewModel.CalibrationStep.CalibrationEasylogPlugged -> {
                bottomButtonView?.visibility = View.INVISIBLE
                displayVideoStep(step)
            }

            // Both failure steps share one layout with no button; the icon and tint are chosen in
            // getImageResource.
            CalibrationViewModel.CalibrationStep.CalibrationEasylogDisconnected,
            CalibrationViewModel.CalibrationStep.CalibrationCannotBeLaunched -> {
                bottomButtonView?.visibility = View.INVISIBLE
                displayImageStep(step)
            }
        }
    }

    /*****************************************************************************/
    /********************************** DISPLAY VIDEO STEP ***********************/
    /*****************************************************************************/
    private fun displayVideoStep(step: CalibrationViewModel.CalibrationStep) {
        this.videoStepView?.visibility = View.VISIBLE
        this.imageStepView?.visibility = View.INVISIBLE

        val id = getVideoResource(step)

        val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(id))
                .appendPath(resources.getResourceTypeName(id))
                .appendPath(resources.getResourceEntryName(id))
                .build()

        // Set the video to the videoView video
        videoView?.setVideoURI(uri)
        // Assign the text associated to the video
        videoText?.text = getString(getTextResource(step))
    }

    /*****************************************************************************/
    /********************************** DISPLAY IMAGE STEP ***********************/
    /*****************************************************************************/
    private fun displayImageStep(step: CalibrationViewModel.CalibrationStep) {
        // Only one panel is visible at a time; displayVideoStep makes the opposite swap.
        this.videoStepView?.visibility = View.INVISIBLE
        this.imageStepView?.visibility = View.VISIBLE

        val id = getImageResource(step)
        this.imageView?.setImageResource(id)
        this.imageText?.text = getString(getTextResource(step))
    }

    /*****************************************************************************/
    /********************************** GET RESOURCE VIDEO ***********************/
    /*****************************************************************************/
    private fun getVideoResource(step: CalibrationViewModel.CalibrationStep): Int {
        // Steps one to three get their own clips; every other step keeps this default.
        // CalibrationEasylogPlugged, for example, plays calibration_unplug.
        var video: Int = R.raw.calibration_unplug

        when(step) {
            CalibrationViewModel.CalibrationStep.CalibrationStepOne -> { video = R.raw.calibration_disassemble }
            CalibrationViewModel.CalibrationStep.CalibrationStepTwo -> { video = R.raw.calibration_take }
            CalibrationViewModel.CalibrationStep.CalibrationStepThree -> { video = R.raw.calibration_turn }
            else -> { }
        }

        return video
    }

    private fun getTextResource(step: CalibrationViewModel.CalibrationStep): Int {
        // The when has no else, so it must cover every CalibrationStep; adding a step stops
        // compilation here until it gets a text.
        val text = when(step) {
            CalibrationViewModel.CalibrationStep.CalibrationStepOne -> { R.string.calibration_step1 }
            CalibrationViewModel.CalibrationStep.CalibrationStepTwo -> { R.string.calibration_step2 }
            CalibrationViewModel.CalibrationStep.CalibrationStepThree -> { R.string.calibration_step3 }
            CalibrationViewModel.CalibrationStep.CalibrationFinishedStep -> { R.string.calibration_step4 }
            CalibrationViewModel.CalibrationStep.CalibrationEasylogPlugged -> { R.string.calibration_easylogPlugged }
            CalibrationViewModel.CalibrationStep.CalibrationEasylogDisconnected -> { R.string.calibration_disconnected }
            CalibrationViewModel.CalibrationStep.CalibrationCannotBeLaunched -> { R.string.calibration_cannotLaunchCalibration }
        }
        return text
    }

    private fun getImageResource(step: CalibrationViewModel.CalibrationStep): Int {
        // Steps that set no drawable of their own keep this default image.
        var img = R.drawable.selector_bluetooth_view

        when(step) {
            CalibrationViewModel.CalibrationStep.CalibrationStepThree -> { }
            CalibrationViewModel.CalibrationStep.CalibrationFinishedStep -> {
                // The tint is applied to the image view itself as a side effect and stays on the
                // view until another branch replaces it. Each of the three steps that reach
                // displayImageStep sets its own colour, so no tint carries over between them.
                imageView?.setColorFilter(getColor(R.color.jetGreen), android.graphics.PorterDuff.Mode.SRC_IN)
                img = R.drawable.icon_check
            }
            CalibrationViewModel.CalibrationStep.CalibrationEasylogPlugged -> { }
            CalibrationViewModel.CalibrationStep.CalibrationEasylogDisconnected -> {
                imageView?.setColorFilter(getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)
                img = R.drawable.icon_bluetooth
            }
            CalibrationViewModel.CalibrationStep.CalibrationCannotBeLaunched -> {
                imageView?.setColorFilter(getColor(R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN)
                img = R.drawable.icon_forbidden
            }
            else -> { }
        }
        return img
    }
}
