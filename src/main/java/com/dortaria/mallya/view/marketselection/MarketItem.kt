/*
 * Holds the display name and flag image for one market row.
 */
package com.dortaria.mallya.view.marketselection

import android.graphics.drawable.Drawable

class MarketItem(val name: String, val flag: Drawable)
