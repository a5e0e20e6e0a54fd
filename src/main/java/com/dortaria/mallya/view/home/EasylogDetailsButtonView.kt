/*
 * A ConstraintLayout that inflates its button layout and switches it between two states. Unpaired
 * means disabled, no drug name, hidden icons and a muted title colour. Paired means enabled, the
 * drug name, a sticker from ColouredSticker and a white title. Battery icon visibility follows the
 * connection flag, while drawBatteryState picks the icon and tint from a BatteryState. The two are
 * set separately, so an icon can be chosen while hidden. Child views are looked up by id on every
 * call, so the inflated layout must contain each of these ids.
 */
package com.dortaria.mallya.view.home

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.utils.BatteryState
import com.dortaria.mallya.utils.BatteryStates
import com.dortaria.mallya.view.helper.ColouredSticker

/**
 * Custom view for easylog details button
 */
class EasylogDetailsButtonView(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs) {

    /**
     * Initialize easylog details button.
     */
    init {
        // Inflates into this view itself, so the ids found below are its children; it starts with
        // no drug name and the battery state built from BATTERY_NOT_DISPLAYING.
        ConstraintLayout.inflate(context, R.layout.view_easylog_details_button, this)
        findViewById<TextView>(R.id.easylogButtonDrugType).text = ""
        drawBatteryState(BatteryState(BatteryStates.BATTERY_NOT_DISPLAYING))
    }

    /**
     * Set custom view for easylog details button when it's not paired.
     */
    fun loadUnpairedView() {
        findViewById<TextView>(R.id.easylogButtonDrugType).text = ""
        // Disabled while unpaired; loadPairedView sets it back to enabled.
        findViewById<ConstraintLayout>(R.id.viewEasylogDetailsButton).isEnabled = false
        findViewById<ImageView>(R.id.imageViewBattery).visibility = View.GONE
        findViewById<ImageView>(R.id.imageViewDrugSelected).visibility = View.GONE
        findViewById<ImageView>(R.id.imageViewDrugSelected).visibility = View.GONE
        findViewById<TextView>(R.id.easylogButtonDetailTitle).setTextColor(ContextCompat.getColor(context,
                R.color.home_easylog_detail_part
        ))
    }

    /**
     * Set custom view for easylog details button when it's paired with drug.
     */
    fun loadPairedView(drug: Drug, isConnected: Boolean?) {
        // The sticker is a 100 px circle in the drug colour, outlined with the secondary colour
        // or, if that is null, the same colour.
        findViewById<ImageView>(R.id.imageViewDrugSelected).setImageBitmap(ColouredSticker.generateBitMapColouredSticker(
                drug.colorInt,
                drug.secondaryColorInt
        ))
        // A null connection flag leaves the battery icon's visibility as it was.
        isConnected?.let {
            loadConnectedOrDiscionnectedView(isConnected)
        }
        findViewById<TextView>(R.id.easylogButtonDrugType).text = drug.name
        findViewById<ConstraintLayout>(R.id.viewEasylogDetailsButton).isEnabled = true
        findViewById<ImageView>(R.id.imageViewDrugSelected).visibility = View.VISIBLE
        findViewById<TextView>(R.id.easylogButtonDetailTitle).setTextColor(ContextCompat.getColor(context,
                R.color.white
        ))
    }

    /**
     * Show the battery icon when connected, hide it otherwise
     */
    fun loadConnectedOrDiscionnectedView(isConnected: Boolean) {
        if (isConnected) {
            findViewById<ImageView>(R.id.imageViewBattery).visibility = View.VISIBLE
        }
        else {
            findViewById<ImageView>(R.id.imageViewBattery).visibility = View.GONE
        }
    }

    /**
     * Set custom view battery view coresponding to [batteryStates]
     */
    fun drawBatteryState(batteryStates: BatteryState) {
        // Charging takes precedence: the charging icon is tinted white, and the level and low
        // flags are not read.
        if (batteryStates.charging) {
            findViewById<ImageView>(R.id.imageViewBattery).setImageResource(R.drawable.ic_battery_charging)
            ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.imageViewBattery), ColorStateList.valueOf(Color.WHITE))

        }
        else {
            // Only BATTERY_UNDER_25 has its own icon; every other state shows a transparent image,
            // so nothing shows even when the icon view is visible.
            when(batteryStates.state) {

                BatteryStates.BATTERY_UNDER_25 -> {
                    findViewById<ImageView>(R.id.imageViewBattery).setImageResource(R.drawable.ic_battery_25)
                }
                else -> {
                    findViewById<ImageView>(R.id.imageViewBattery).setImageResource(android.R.color.transparent)
                }
            }
            // The tint is orange when low and white otherwise, applied to whichever image was
            // chosen just above.
            if (batteryStates.low) {
                ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.imageViewBattery), ColorStateList.valueOf(ContextCompat.getColor(context!!,
                        R.color.orange
                )))
            }
            else {
                ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.imageViewBattery), ColorStateList.valueOf(ContextCompat.getColor(context!!,
                        R.color.white
                )))
            }
        }
    }
}
