/*
 * Asks the user to confirm the drug of the Easylog loaded for the device named by the "deviceId"
 * extra, or to pick another pen. onCreate wires both buttons, observes the view model's easylog
 * and then calls load, so updateUI rebuilds the button and label texts from the drug whenever an
 * Easylog is emitted. Confirming records exclusive usage and calls next. Rejecting opens
 * PenSelectionActivity for a result, and a successful result also leads to next. next either opens
 * the confirmation screen or finishes this one, as shouldDisplayRemainingScreen decides.
 */
package com.dortaria.mallya.view.mountingevent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.utils.RequestCodes
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.penselection.SelectionSourceActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.mountingevent.MountingEventViewModel

class MountingEventActivity : DortariaActivity<MountingEventViewModel>() {

    /**
     * A single space serves as a separator and, in the label and tip, as the one character that an
     * ImageSpan draws an icon over.
     */
    private val space = " "

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mounting_event)

        // The extra is required: !! throws if the launching intent lacks it, and next and
        // onNegativeButtonTouch read it again the same way.
        val deviceId = intent.getStringExtra("deviceId")!!

        // The observer is attached before load, so the first Easylog emitted reaches updateUI; any
        // later emission overwrites all texts again.
        viewModel.easylog.observe({ lifecycle }, { updateUI(it) })

        val positiveButton = findViewById<Button>(R.id.positiveButton)
        positiveButton.setSafeClickListener(::onPositiveButtonTouch)

        val negativeButton = findViewById<Button>(R.id.negativeButton)
        negativeButton.setSafeClickListener(::onNegativeButtonTouch)

        viewModel.load(deviceId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the pen selection started in onNegativeButtonTouch
        // continues the flow; a cancelled selection leaves this screen as it was.
        if (requestCode == RequestCodes.MountingEventRequest.code && resultCode == Activity.RESULT_OK) {
            next()
        }
    }

    private fun updateUI(easylog: Easylog) {
        // Confirm button
        val positiveButtonTitle = SpannableStringBuilder()
        // Only part one is bold, and SPAN_EXCLUSIVE_EXCLUSIVE stops the bold from spreading to
        // text appended after it.
        positiveButtonTitle.append(
            getString(R.string.newMountingEvent_screen_positiveButton_partOne),
            TextAppearanceSpan(this, R.style.BoldTextAppearence),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        positiveButtonTitle.append(space)
        // drug is asserted non-null here and below, so an Easylog without a drug throws while the
        // UI is built.
        positiveButtonTitle.append(getString(R.string.newMountingEvent_screen_positiveButton_partTwo, easylog.drug!!.name))
        val positiveButton = findViewById<Button>(R.id.positiveButton)
        positiveButton.text = positiveButtonTitle

        // Negative button
        val negativeButtonTitle = SpannableStringBuilder()
        negativeButtonTitle.append(
            getString(R.string.newMountingEvent_screen_negativeButton_partOne),
            TextAppearanceSpan(this, R.style.BoldTextAppearence),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        negativeButtonTitle.append(space)
        negativeButtonTitle.append(getString(R.string.newMountingEvent_screen_negativeButton_partTwo))
        val negativeButton = findViewById<Button>(R.id.negativeButton)
        negativeButton.text = negativeButtonTitle


        // Label
        val labelTitle = SpannableStringBuilder(getString(R.string.newMountingEvent_screen_description_partOne))

        // When find-me is enabled, the tip is shown and both labels become tappable; otherwise the
        // tip is hidden and a plain space takes the icon's place in the label.
        val shouldEnableFindMe = viewModel.shouldEnableFindMe()
        if (shouldEnableFindMe) {
            val tip = SpannableStringBuilder(getString(R.string.newMountingEvent_screen_tip_partOne))
            // The space is drawn as the find-me icon, so the tip reads part one, icon, part two.
            tip.append(space, ImageSpan(this, R.drawable.ic_findme), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tip.append(getString(R.string.newMountingEvent_screen_tip_partTwo))

            val tipLabel = findViewById<TextView>(R.id.tipLabel)
            tipLabel.text = tip

            tipLabel.visibility = View.VISIBLE

            labelTitle.append(space, ImageSpan(this, R.drawable.ic_findme), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val label = findViewById<TextView>(R.id.descriptionLabel)
            label.setOnClickListener { onFindMeTouch(it) }

            tipLabel.setOnClickListener { onFindMeTouch(it) }
        } else {
            val tipLabel = findViewById<TextView>(R.id.tipLabel)
            tipLabel.visibility = View.GONE

            labelTitle.append(space)

        }

        // The sticker bitmap is built from the drug's primary and secondary colours.
        val sticker = ColouredSticker.generateBitMapColouredSticker(easylog.drug!!.colorInt, easylog.drug!!.secondaryColorInt)
        // Scaled to 75x75 pixels to sit inline with the text.
        val resizedSticker = Bitmap.createScaledBitmap(sticker, 75, 75, true)

        labelTitle.append(getString(R.string.newMountingEvent_screen_description_partTwo, easylog.drug!!.name))
        labelTitle.append(space)
        // The last space is drawn as the sticker, aligned to the text baseline, so the label ends
        // with the drug text, a gap and the sticker.
        labelTitle.append(space, ImageSpan(this, resizedSticker, ImageSpan.ALIGN_BASELINE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val label = findViewById<TextView>(R.id.descriptionLabel)
        label.text = labelTitle
    }

    private fun onFindMeTouch(view: View) {
        // Availability is checked at tap time, apart from shouldEnableFindMe, which only decided
        // whether the icon and tip were shown. When find-me is unavailable, a dialog explains this
        // and its OK button only dismisses it.
        if (viewModel.isFindMeAvailable()) {
            viewModel.callDeviceAlert()
        } else {
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            builder.setTitle(getString(R.string.details_findMe_cannot_be_triggered_title))
            builder.setMessage(getString(R.string.details_findMe_cannot_be_triggered_message))
            builder.setPositiveButton(getString(R.string.common_ok)) { dialog, _ ->
                // Noop
            }

            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    private fun onPositiveButtonTouch(view: View) {
        // This takes the same onward path as a successful pen selection, but it records the
        // confirmation first.
        viewModel.confirmExclusiveUsage()
        next()
    }

    private fun next() {
        // With true the confirmation screen is started and this activity stays in the stack; with
        // false this screen closes, running its exit transition first.
        val displayNextScreen = viewModel.shouldDisplayRemainingScreen()
        if (displayNextScreen) {
            val intent = Intent(applicationContext, MountingEventConfirmationActivity::class.java)
            val deviceId = getIntent().getStringExtra("deviceId")!!
            intent.putExtra("deviceId", deviceId)
            startActivity(intent)
        } else {
            finishAfterTransition()
        }
    }


    private fun onNegativeButtonTouch(view: View) {
        val intent = Intent(applicationContext, PenSelectionActivity::class.java)
        val deviceId = getIntent().getStringExtra("deviceId")!!
        intent.putExtra("deviceId", deviceId)
        // The selection source value is passed so that the pen selection screen gets this screen's
        // MountingChangePopup value.
        intent.putExtra("selectionSourceActivity", SelectionSourceActivity.MountingChangePopup.value)
        // The result comes back to onActivityResult under the MountingEventRequest code.
        startActivityForResult(intent, RequestCodes.MountingEventRequest.code)
    }


}
