/*
 * Shows a final confirmation screen whose only way out leads to NavigationActivity. The confirm
 * button and the back key both call returnToHome.
 */
package com.dortaria.mallya.view.mountingevent

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.dortaria.mallya.R
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.utils.setSafeClickListener

class MountingEventConfirmationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mounting_event_confirmation)

        val confirmButton = findViewById<Button>(R.id.confirmButton)
        confirmButton.setSafeClickListener(::onConfirmButtonTouch)
    }

    /**
     * Back does not return to the previous screen; it goes home, as confirm does.
     */
    override fun onBackPressed() {
        this.returnToHome()
    }

    private fun onConfirmButtonTouch(view: View) {
        this.returnToHome()
    }

    private fun returnToHome() {
        val intent = Intent(this.applicationContext, NavigationActivity::class.java)
        // CLEAR_TOP finishes the activities above an existing NavigationActivity in the task, this
        // one included, so they are not stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        )
    }

}
