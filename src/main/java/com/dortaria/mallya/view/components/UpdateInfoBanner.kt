/*
 * Shows an app update notice whose look and tap behavior depend on whether setError or setWarning
 * was called last. Each setter picks one of two prebuilt dialogs, a background drawable and a
 * message string. Tapping the banner then shows the picked dialog. The error dialog's update
 * button opens the store listing with an ACTION_VIEW intent, and the warning dialog's FAQ button
 * opens the FAQ link the same way.
 */
package com.dortaria.mallya.view.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.view.utils.setSafeClickListener

class UpdateInfoBanner(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val errorMessage = context.getString(R.string.appUpdateBanner_errorMessage)
    private val warningMessage = context.getString(R.string.appUpdateBanner_warningMessage)

    private val errorDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(context.getString(R.string.appUpdateBanner_errorAlert_title))
        .setMessage(context.getString(R.string.appUpdateBanner_errorAlert_message))
        .setPositiveButton(context.getString(R.string.common_update)) { _, _ ->
            onUpdateButtonClick()
        }
        .setNeutralButton(context.getString(R.string.common_cancel)) { _, _ -> }
        .create()

    private val warningDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(context.getString(R.string.appUpdateBanner_warningAlert_title))
        .setMessage(context.getString(R.string.appUpdateBanner_warningAlert_message))
        .setPositiveButton(context.getString(R.string.common_ok)) { _, _ -> }
        .setNeutralButton(context.getString(R.string.common_faq)) { _, _ ->
            onFaqButtonClick()
        }
        .create()

    /**
     * Stays null until a setter runs, so taps before then show nothing.
     */
    private var currentDialog: AlertDialog? = null
    private val messageText: TextView

    init {
        val view = inflate(context, R.layout.app_update_info_view, this)
        // The banner itself is the click target, which is why onClick compares the clicked view's
        // id with this view's own id.
        setSafeClickListener(::onClick)

        // Assigned here rather than at its declaration because the text view exists only after the
        // layout above is inflated.
        messageText = view.findViewById(R.id.update_info_textview)
    }

    private fun onClick(view: View) {
        if (view.id == id) {
            currentDialog?.let {
                // Repeated taps do not show a dialog that is already on screen a second time.
                if (!it.isShowing) it.show()
            }
        }
    }

    private fun onUpdateButtonClick() {
        // If no installed app handles the market scheme, the tap has no effect.
        val url = "market://details?id=com.dortaria.mallya.prod"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun onFaqButtonClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.faq_web_link)))
        context.startActivity(intent)
    }

    /**
     * Calling the two setters in turn only swaps these three values; a dialog picked earlier stays
     * open if it is already showing.
     */
    fun setError() {
        currentDialog = errorDialog
        setBackgroundResource(R.drawable.selector_update_info)
        messageText.text = errorMessage
    }

    fun setWarning() {
        currentDialog = warningDialog
        setBackgroundResource(R.drawable.selector_update_warning)
        messageText.text = warningMessage
    }
}
