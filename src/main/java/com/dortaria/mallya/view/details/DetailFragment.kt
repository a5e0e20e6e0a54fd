/*
 * Shows the detail screen of one device, named by the "deviceId" argument, and keeps it in step
 * with DetailsViewModel. onActivityCreated reads the id, wires the click listeners, asks the view
 * model to load the device and then observes its LiveData, with each observer redrawing one part
 * of the screen: name, image and drug, battery icon, find-me and mute rows, and the connection
 * status. Clicks go back to the view model (findMe, mute, forgetEasylog) or open other activities
 * that carry the same id. The host can register two callbacks: one runs after the user confirms
 * forgetting the device, and the other receives the id after the expandable section opens. Apart
 * from its reset during setup, expandbleContentIsDisplaying is changed only by
 * openExpandableContent and closeExpandableContent, which also set the arrow rotation and the
 * section height together.
 */
package com.dortaria.mallya.view.details

import android.animation.LayoutTransition
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.exception.dortaria.MissingArgumentsException
import com.dortaria.mallya.utils.BatteryState
import com.dortaria.mallya.utils.BatteryStates
import com.dortaria.mallya.view.about.AboutActivity
import com.dortaria.mallya.view.base.DortariaUnSharedFragment
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.penselection.SelectionSourceActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.details.DetailsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every view lookup goes through requireView(), so the methods below may only run while the
 * fragment's view exists. Observers are bound to viewLifecycleOwner.
 */
class DetailFragment : DortariaUnSharedFragment<DetailsViewModel>() {

    /**
     * The section is either collapsed to zero height or expanded to wrap its content. It is
     * assigned in onActivityCreated, so the open and close methods must not run before then.
     */
    private lateinit var expandableContent: LinearLayout
    /**
     * True while the section is expanded. The expand button reads it to choose between opening and
     * closing, so it must match the layout params applied last.
     */
    private var expandbleContentIsDisplaying: Boolean = false
    /**
     * Taken from the "deviceId" argument. It is passed to loadEasylog, put into the intents for
     * the drug and about screens, and handed to the scroll callback.
     */
    private lateinit var easylogId: String

    /**
     * Loaded once in onActivityCreated and reused on every toggle; both stay null until then.
     */
    private var animationClose: Animation? = null
    private var animationOpen: Animation? = null

    /**
     * Set by the host and invoked only after the user confirms the forget dialog and
     * viewModel.forgetEasylog has been called. When it is null, nothing more happens.
     */
    private var onEasylogForgetCallback: (() -> Unit)? = null
    /**
     * Set by the host and given easylogId 300 ms after the section opens. When it is null, no
     * request is made.
     */
    private var scrollRequestCallback: ((String) -> Unit)? = null

    /**
     * Both formats are built once with the default locale. setConnectedOrDisconnectedContent picks
     * one on each call from the system 24-hour setting, so a change to that setting shows at the
     * next disconnected redraw.
     */
    private val dateFormat24Hour: SimpleDateFormat =
        SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault())

    private val dateFormat12Hour: SimpleDateFormat =
        SimpleDateFormat("EEE d MMM hh:mm a", Locale.getDefault())

    /**
     * Only inflates the layout. All lookups and wiring wait for onActivityCreated, which runs
     * after this.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_detail, container, false)

    fun setForgetCallback(callback: () -> Unit) {
        this.onEasylogForgetCallback = callback
    }

    fun setScrollRequestCallback(callback: (String) -> Unit) {
        this.scrollRequestCallback = callback
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing bundle and a bundle without a "deviceId" string both fail at once with
        // MissingArgumentsException, so the !! below cannot throw.
        if (arguments == null || requireArguments().getString("deviceId") == null) {
            throw MissingArgumentsException()
        }

        easylogId = requireArguments().getString("deviceId")!!

        expandableContent = requireView().findViewById(R.id.expandableContentDetail)

        // To animate expand feature the best is to use normal animation AND LayoutTransition too
        val mainContentDetail = requireView().findViewById<LinearLayout>(R.id.mainDetailContent)
        // CHANGING makes both containers animate their own size when the expandable section's
        // height changes, which a view Animation alone does not do.
        mainContentDetail.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        expandableContent.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        // Setup always starts collapsed, which matches the open branch taken on the first click of
        // the expand button.
        expandbleContentIsDisplaying = false

        animationClose =
            AnimationUtils.loadAnimation(context, R.anim.expandable_detail_slide_up)
        animationOpen =
            AnimationUtils.loadAnimation(context, R.anim.expandable_detail_slide_down)

        // The drug, forget and about rows use setSafeClickListener, while find-me, the image, the
        // mute switch and the expand button take plain listeners. Each handler checks the clicked
        // view's id before it acts.
        requireView().findViewById<DetailRow>(R.id.drugRow).setSafeClickListener(this::onClickOnDrugRow)
        requireView().findViewById<DetailRow>(R.id.forgetRow).setSafeClickListener(this::onClickOnForgetRow)
        requireView().findViewById<DetailRow>(R.id.aboutRow).setSafeClickListener(this::onClickOnAboutRow)
        requireView().findViewById<DetailRow>(R.id.findMeRow).setOnClickListener(this::onClickOnFindMeRow)
        // Tapping the device image runs the same handler as the find-me row, and that handler's id
        // check accepts either view.
        requireView().findViewById<LightShadowView>(R.id.colorOnImage).setOnClickListener(this::onClickOnFindMeRow)
        requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.setOnClickListener(this::onClickOnMuteSwitch)
        requireView().findViewById<ConstraintLayout>(R.id.expandableContentButton).setOnClickListener {
            if (!expandbleContentIsDisplaying) {
                openExpandableContent()
            } else {
                closeExpandableContent()
            }
        }

        // Clears the battery icon so nothing shows until the first battery state arrives.
        requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
            .setImageResource(android.R.color.transparent)

        // The load starts before the observers attach. LiveData hands an already set value to a
        // new observer, so a result that is ready early is still drawn.
        viewModel.loadEasylog(easylogId)

        // Null values are ignored, which leaves the previous name, image and drug on screen.
        viewModel.easylog.observe(viewLifecycleOwner) {
            if (it != null) {
                // Posted to the main looper, so the image is set in a later main-thread message
                // rather than inside this observer call.
                Handler(Looper.getMainLooper()).post {
                    requireView().findViewById<LightShadowView>(R.id.colorOnImage)?.setImage(it.easylogImage)
                }

                // A loaded device must carry a pen model and a drug; if either is null, this
                // throws.
                val mallyaModel = it.penModel!!

                // The name is capitalized and inserted into the details_pen_name format string.
                // SPANNABLE stores the text in a form that supports spans.
                val mallyaName =
                    getString(R.string.details_pen_name, mallyaModel.name.capitalize())
                requireView().findViewById<TextView>(R.id.mallyaNameLabel)
                    .setText(mallyaName, TextView.BufferType.SPANNABLE)

                requireView().findViewById<DetailRow>(R.id.drugRow).findViewById<TextView>(R.id.drugLabel).text =
                    it.drug!!.name
                // The sticker bitmap is built from the drug's two colours, the same way
                // loadDrugInfo draws the second drug image.
                requireView().findViewById<DetailRow>(R.id.drugRow).findViewById<ImageView>(R.id.drugShape)
                    .setImageBitmap(
                        ColouredSticker.generateBitMapColouredSticker(
                            it.drug!!.colorInt,
                            it.drug!!.secondaryColorInt
                        )
                    )

                loadDrugInfo(it.drug!!)
            }
        }

        // Null battery states are skipped, so the last icon stays.
        viewModel.easylogBatteryState.observe(viewLifecycleOwner) {
            if (it != null) {
                drawBatteryState(it)
            }
        }

        viewModel.findMeIsPossible.observe(viewLifecycleOwner) {
            // isConnected is read with !!, so it must already hold a value when this fires. The
            // connection decides whether the row is clickable, and findMeIsPossible decides how it
            // looks.
            enableFindMe(it, viewModel.isConnected.value!!)
        }

        viewModel.muteIsPossible.observe(viewLifecycleOwner) {
            enableMute(it)
        }

        viewModel.isConnected.observe(viewLifecycleOwner) {
            setConnectedOrDisconnectedContent(it)
        }

        viewModel.isMuted.observe(viewLifecycleOwner) {
            // The switch stands for sound on, so it is checked when the device is not muted.
            // onClickOnMuteSwitch relies on this inverse when it reads the switch back.
            requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.isChecked = !it
            // The sound icon follows the muted state here, but setConnectedOrDisconnectedContent
            // hides it again while the device is disconnected.
            if (it) {
                requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                    .findViewById<TextView>(R.id.muteLabelStatus)
                    .text = getString(R.string.details_mute_status_muted)
                requireView().findViewById<ImageView>(R.id.soundIcon).visibility = View.VISIBLE
            } else {
                requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                    .findViewById<TextView>(R.id.muteLabelStatus)
                    .text = getString(R.string.details_mute_status_on)
                requireView().findViewById<ImageView>(R.id.soundIcon).visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any strobe that launchAnimationOnSwitch left running on the mute label, so the
        // screen resumes with the label steady.
        requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
            .findViewById<TextView>(R.id.muteLabelStatus)
            .clearAnimation()
    }

    /**
     * When disabled, the row stops taking clicks and turns grey, and its switch and status label
     * become INVISIBLE while keeping their space.
     */
    private fun enableMute(enable: Boolean) {
        requireView().findViewById<DetailRow>(R.id.soundSwitchRow).isClickable = enable
        requireView().findViewById<DetailRow>(R.id.soundSwitchRow).setTextColor(getColorRow(enable))

        requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.visibility =
            getVisibility(enable)
        requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
            .findViewById<TextView>(R.id.muteLabelStatus).visibility =
            getVisibility(enable)
    }

    /**
     * Clickability follows the connection, while the look follows enable. A connected device whose
     * find-me is not possible therefore keeps a clickable grey row, and onClickOnFindMeRow then
     * shows a dialog instead of triggering.
     */
    private fun enableFindMe(enable: Boolean, isConnected: Boolean) {
        requireView().findViewById<DetailRow>(R.id.findMeRow).isClickable = isConnected
        requireView().findViewById<DetailRow>(R.id.findMeRow)
            .findViewById<ImageView>(R.id.detail_image).visibility =
            getVisibility(enable)
        requireView().findViewById<DetailRow>(R.id.findMeRow).setTextColor(getColorRow(enable))
        requireView().findViewById<DetailRow>(R.id.findMeRow).setTint(getColorRow(enable))
    }

    /**
     * When connected, the status text is white, the battery icon shows, the image accepts find-me
     * taps and the sound icon is restored from isMuted. When disconnected, the battery and sound
     * icons are hidden and the image is disabled. The status then shows the last disconnection
     * time if the loaded device has one, and a generic disconnected message otherwise.
     */
    private fun setConnectedOrDisconnectedContent(isConnected: Boolean) {
        if (isConnected) {
            requireView().findViewById<TextView>(R.id.mallyaConnectionStatus)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            requireView().findViewById<TextView>(R.id.mallyaConnectionStatus)
                .text = getString(R.string.details_connected)

            requireView().findViewById<ImageView>(R.id.imageViewBatteryState).visibility =
                View.VISIBLE

            requireView().findViewById<LightShadowView>(R.id.colorOnImage).isEnabled = true
            if (viewModel.isMuted.value == true) {
                requireView().findViewById<ImageView>(R.id.soundIcon).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.soundIcon).visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.mallyaConnectionStatus)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.home_easylog_detail_part))

            requireView().findViewById<ImageView>(R.id.imageViewBatteryState).visibility =
                View.GONE

            requireView().findViewById<ImageView>(R.id.soundIcon).visibility = View.GONE

            requireView().findViewById<LightShadowView>(R.id.colorOnImage).isEnabled = false

            val dateFormat =
                if (DateFormat.is24HourFormat(requireContext())) dateFormat24Hour
                else dateFormat12Hour

            val disconnectionDate: Date? = viewModel.easylog.value?.disconnectionDate

            // The device and its disconnectionDate must both be present before formatting; the
            // date read above is used only in that case.
            if (viewModel.easylog.value != null && viewModel.easylog.value!!.disconnectionDate != null) {
                requireView().findViewById<TextView>(R.id.mallyaConnectionStatus).text =
                    getString(R.string.details_disconnected, dateFormat.format(disconnectionDate!!))
            } else {
                requireView().findViewById<TextView>(R.id.mallyaConnectionStatus).text =
                    getString(R.string.home_status_disconnect)
            }
        }
    }

    /**
     * Returns white for enabled rows and grey for disabled ones. The find-me and mute rows both
     * use it for their text, and the find-me row also uses it for its tint.
     */
    private fun getColorRow(enable: Boolean): Int {
        return if (enable) {
            ContextCompat.getColor(requireContext(), R.color.white)
        } else {
            ContextCompat.getColor(requireContext(), R.color.grey)
        }
    }

    // --------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------CLICK LISTEN-------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------
    private fun launchAnimationOnSwitch() {
        // Strobes only when the switch is unchecked, which the isMuted observer sets for a muted
        // device. So the muted label flashes while find-me runs.
        if (!requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.isChecked) {
            val anim: Animation = AlphaAnimation(1.0f, 0.0f)
            // With 20 repeats, the fade plays 21 times at 250 ms each, about 5.25 s in total,
            // close to the 5000 ms duration passed to makeBlink on the image.
            anim.duration = 250

            // Repeat the fade 20 times so the label appears to strobe.
            anim.interpolator = LinearInterpolator()
            anim.repeatCount = 20

            // Replay in reverse, canceling out the last fade we did.
            anim.repeatMode = Animation.REVERSE
            // Clearing first restarts the strobe from full opacity if find-me is triggered again
            // while an earlier strobe is still running.
            requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                .findViewById<TextView>(R.id.muteLabelStatus)
                .clearAnimation()

            // Start the animation
            requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                .findViewById<TextView>(R.id.muteLabelStatus)
                .startAnimation(anim)
        }
    }

    /** Open Screen Selection Drug  */
    private fun onClickOnDrugRow(v: View) {
        // Checks that the clicked view is the drug row before opening the pen selection screen
        // with the device id and the source value.
        if (v.id == requireView().findViewById<DetailRow>(R.id.drugRow).id) {
            val intent = Intent(context, PenSelectionActivity::class.java)
            intent.putExtra("deviceId", easylogId)
            intent.putExtra(
                "selectionSourceActivity",
                SelectionSourceActivity.DeviceDetail.value
            )

            startActivity(intent)
        }
    }

    /** Trigger FindMe  */
    private fun onClickOnFindMeRow(v: View) {
        if (v.id == requireView().findViewById<DetailRow>(R.id.findMeRow).id || v.id == requireView().findViewById<LightShadowView>(
                R.id.colorOnImage
            ).id
        ) {
            // findMeIsPossible is read with !!, so it must hold a value before the first tap. When
            // find-me is allowed, the request is sent, and the image blinks while the muted label
            // strobes.
            if (viewModel.findMeIsPossible.value!!) {
                viewModel.findMe()

                requireView().findViewById<LightShadowView>(R.id.colorOnImage).makeBlink(5000L, 15)
                launchAnimationOnSwitch()
            } else {
                // Otherwise only an informational dialog is shown, and its OK button does nothing
                // beyond closing it.
                val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                builder.setTitle(getString(R.string.details_findMe_cannot_be_triggered_title))
                builder.setMessage(getString(R.string.details_findMe_cannot_be_triggered_message))
                builder.setPositiveButton(getString(R.string.common_ok)) { _, _ ->

                }
                val alert = builder.create()
                alert.show()
            }
        }
    }

    /** Mute Switch */
    private fun onClickOnMuteSwitch(v: View) {
        // The switch has already toggled when this listener runs, so isChecked holds the new
        // state.
        if (v.id == requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.id) {
            requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                .findViewById<TextView>(R.id.muteLabelStatus)
                .clearAnimation()

            // mute holds the switch's checked state, which means sound on. So
            // viewModel.mute(!mute) asks for muting when the switch is turned off. Example:
            // turning the switch off gives mute = false, mute(true) is requested, and the sound
            // icon becomes visible.
            val mute = requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.isChecked
            viewModel.mute(!mute)

            requireView().findViewById<ImageView>(R.id.soundIcon).visibility =
                if (mute) View.GONE else View.VISIBLE

            // The label is updated at once from the switch instead of waiting for the isMuted
            // observer, which writes it again when isMuted changes.
            requireView().findViewById<DetailRow>(R.id.soundSwitchRow)
                .findViewById<TextView>(R.id.muteLabelStatus)
                .text =
                if (!requireView().findViewById<DetailRow>(R.id.soundSwitchRow).switch.isChecked)
                    getString(R.string.details_mute_status_muted)
                else
                    getString(R.string.details_mute_status_on)
        }
    }


    /** Open Screen Selection About  */
    private fun onClickOnAboutRow(v: View) {

        // Opens the about screen with the device id and the text used for its back title.
        if (v.id == requireView().findViewById<DetailRow>(R.id.aboutRow).id) {
            val intent = Intent(context, AboutActivity::class.java)

            intent.putExtra("deviceId", easylogId)
            intent.putExtra(
                "backTitle",
                resources.getString(R.string.bottom_navigation_mallya_device)
            )

            startActivity(intent)
        }
    }

    /** Forget the Mallya  */
    private fun onClickOnForgetRow(v: View) {
        if (v.id == requireView().findViewById<DetailRow>(R.id.forgetRow).id) {

            // isConnected is read with !!, so it must already hold a value. It only chooses the
            // message text; the forget action is the same in both cases.
            val connected = viewModel.isConnected.value!!
            val alertMessage = if(!connected) {
                getString(R.string.details_forget_alert_messageDisconnected)
            } else {
                getString(R.string.details_forget_alert_messageConnected)
            }

            val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            builder.setTitle(getString(R.string.details_forget_alert_title))
            builder.setMessage(alertMessage)
            // The view model is asked to forget the device before the host callback runs, so the
            // host reacts after the request has been made.
            builder.setPositiveButton(getString(R.string.details_forget_alert_yes)) { _, _ ->
                viewModel.forgetEasylog()
                onEasylogForgetCallback?.invoke()
            }

            // Cancel is a neutral button that only closes the dialog.
            builder.setNeutralButton(getString(R.string.details_forget_alert_cancel)) { _, _ -> }

            val alert = builder.create()
            alert.show()
        }
    }

    /** Display related Information about the Drug  */
    private fun loadDrugInfo(drug: Drug) {
        // Fills the expandable section's drug label and sticker. The easylog observer calls this
        // each time a device with a drug arrives.
        requireView().findViewById<TextView>(R.id.easylogButtonDrugType).text = drug.name
        requireView().findViewById<ImageView>(R.id.imageViewDrugSelectedDetail).setImageBitmap(
            ColouredSticker.generateBitMapColouredSticker(
                drug.colorInt,
                drug.secondaryColorInt
            )
        )
    }

    /**
     * Redraw the battery state icon
     *
     * @param batteryStates
     */
    private fun drawBatteryState(batteryStates: BatteryState) {
        // Charging takes precedence over the level and the low flag, and the charging icon is
        // always tinted white.
        if (batteryStates.charging) {
            requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                .setImageResource(R.drawable.ic_battery_charging)
            ImageViewCompat.setImageTintList(
                requireView().findViewById(R.id.imageViewBatteryState),
                ColorStateList.valueOf(Color.WHITE)
            )
        } else {
            // Each level bucket maps to its own icon, and any other state clears the image to
            // transparent.
            when (batteryStates.state) {
                BatteryStates.BATTERY_UNDER_25 -> requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                    .setImageResource(R.drawable.ic_battery_25)
                BatteryStates.BATTERY_UNDER_50 -> requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                    .setImageResource(R.drawable.ic_battery_50)
                BatteryStates.BATTERY_UNDER_75 -> requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                    .setImageResource(R.drawable.ic_battery_75)
                BatteryStates.BATTERY_UNDER_100 -> requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                    .setImageResource(R.drawable.ic_battery_full)
                else -> requireView().findViewById<ImageView>(R.id.imageViewBatteryState)
                    .setImageResource(android.R.color.transparent)
            }

            // For Low battery, tint the icon orange
            if (batteryStates.low) {
                ImageViewCompat.setImageTintList(
                    requireView().findViewById(R.id.imageViewBatteryState),
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.orange
                        )
                    )
                )
            } else {
                // Resetting the tint to white replaces an orange tint left over from an earlier
                // low reading.
                ImageViewCompat.setImageTintList(
                    requireView().findViewById(R.id.imageViewBatteryState),
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.white
                        )
                    )
                )
            }
        }
    }

    /** Click Listen on Expandable button  */
    private fun closeExpandableContent() {
        // Collapses the section. The arrow snaps to 180 and then rotates by -180 over 250 ms, so
        // it ends at 0. The slide-up plays in a posted message, and the height drops to 0, a
        // change the CHANGING transitions animate.
        requireView().findViewById<ImageView>(R.id.expandbleIconButton).rotation = 180.0f
        expandbleContentIsDisplaying = false
        // Posting lets the new layout params take effect before the animation starts on the view.
        expandableContent.post {
            expandableContent.setAnimation(animationClose)
            expandableContent.animation.start()
        }
        expandableContent.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        requireView().findViewById<ImageView>(R.id.expandbleIconButton)
            .animate()
            .setDuration(250)
            .rotationBy(-180f)
            .start()
        requireView().findViewById<TextView>(R.id.expandableTextButton)
            .setTextColor(resources.getColor(R.color.default_text_color, null))
        requireView().findViewById<ImageView>(R.id.expandbleIconButton).setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )
    }

    private fun openExpandableContent() {
        // Mirrors closeExpandableContent: the arrow ends at 180, the slide-down plays, the height
        // becomes WRAP_CONTENT, and the button text and arrow take the active colour.
        requireView().findViewById<ImageView>(R.id.expandbleIconButton).rotation = 0f
        expandbleContentIsDisplaying = true
        expandableContent.post {
            expandableContent.setAnimation(animationOpen)
            expandableContent.animation.start()
        }
        expandableContent.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        requireView().findViewById<ImageView>(R.id.expandbleIconButton)
            .animate()
            .setDuration(250)
            .rotationBy(180f)
            .start()
        requireView().findViewById<TextView>(R.id.expandableTextButton)
            .setTextColor(
                resources.getColor(
                    R.color.default_text_color_active,
                    null
                )
            )
        requireView().findViewById<ImageView>(R.id.expandbleIconButton).setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.default_text_color_active
            )
        )
        // Request the scroll once the slide animation has had time to run
        view?.postDelayed({
            // This runs 300 ms after opening, later than the 250 ms arrow rotation. view?. skips
            // the request when there is no view, and the host receives the device id, not a view
            // or position.
            this.scrollRequestCallback?.invoke(easylogId)
        }, 300)

    }

    /**
     * INVISIBLE rather than GONE keeps disabled parts in their space, so the rows do not shift
     * when find-me or mute is toggled.
     */
    private fun getVisibility(enable: Boolean): Int {
        return if (enable) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}
