/*
 * Shows the pre-pairing instructions screen. It inflates the layout, titles the app bar and
 * underlines a key phrase in two instruction texts. Tapping either instruction opens
 * VideoPlayerActivity with a bundled raw video. The next button passes the EasylogSlot this screen
 * received, as the "slot" Parcelable extra, on to PairingActivity.
 */
package com.dortaria.mallya.view.pairing

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.view.videoplayer.VideoPlayerActivity
import com.dortaria.mallya.viewmodel.utils.EmptyViewModel

/**
 * @si Before Pairing Activity
 * * @sd An activity to explain to user what to do before pairing
 */

class BeforePairingActivity : DortariaActivity<EmptyViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or no views would be found.
        setContentView(R.layout.activity_before_pairing)
        appBarBackTitle = getString(R.string.common_back)
        appBarTitle = getString(R.string.quickstart_stepPairing_title)
        // The back label and title are assigned first so they are in place when setUpAppBar runs.
        setUpAppBar()

        val instructions2TextView = findViewById<TextView>(R.id.instructions2TextView)
        val clickResetText = getString(R.string.quickstart_stepPairing_clickReset)
        // Only the first match of the phrase is underlined, and if the text lacks the phrase it
        // stays plain.
        underlineText(instructions2TextView , clickResetText )

        val instructions3TextView = findViewById<TextView>(R.id.instructions3TextView)
        val clickSwitchOnText = getString(R.string.quickstart_stepPairing_clickSwitchOn)
        underlineText(instructions3TextView , clickSwitchOnText )

        val nextButton = findViewById<ConstraintLayout>(R.id.nextButton)
        nextButton.setSafeClickListener { v->
            val slotReceived = intent.getParcelableExtra<EasylogSlot>("slot")
            if(v.id == findViewById<ConstraintLayout>(R.id.nextButton).id && slotReceived != null){
                val intent = Intent(applicationContext, PairingActivity::class.java)
                intent.putExtra("slot", slotReceived as android.os.Parcelable)
                // Both boolean extras are fixed here, so every launch from this screen sends
                // PairingActivity the same flags.
                intent.putExtra("isComeFromNavigationActivity", true)
                intent.putExtra("isComeFromFullQuickStart",false)
                startActivity(intent)
            }
        }

        val instructions2 = findViewById<TextView>(R.id.instructions2TextView)
        instructions2.setSafeClickListener { v ->
            if(v.id == findViewById<TextView>(R.id.instructions2TextView).id){
                val intent = Intent(this@BeforePairingActivity, VideoPlayerActivity::class.java)
                intent.putExtra("videoFilePath" ,
                    "android.resource://" + packageName + "/"
                            + R.raw.documantation_video_step_2_start_device)
                startActivity(intent)
            }
        }
        val instructions3 = findViewById<TextView>(R.id.instructions3TextView)
        instructions3.setSafeClickListener { v ->
            if(v.id == findViewById<TextView>(R.id.instructions3TextView).id){
                val intent = Intent(this@BeforePairingActivity, VideoPlayerActivity::class.java)
                intent.putExtra("videoFilePath" ,
                    "android.resource://" + packageName + "/"
                            + R.raw.documentation_video_step_3_enable_pairing_mode)
                startActivity(intent)
            }
        }
    }

    private fun underlineText(textView: TextView , textToUnderline: String){

        // For example, text "Then click Reset" with phrase "click Reset" gives i = 5, so the span
        // runs from 5 to 16, end exclusive.
        val i = textView.text.indexOf(textToUnderline)
        if(i >=0 && textView.text.length >= 0){
            val content = SpannableString(textView.text)
            content.setSpan(UnderlineSpan(), i , i + textToUnderline.length, 0)
            textView.text = content
        }

    }
}
