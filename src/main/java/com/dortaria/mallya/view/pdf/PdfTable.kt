/*
 * Holds a table to draw into a PDF: the relative width of each column, the header texts, the row
 * texts, and colour resource ids for the header and for odd and even rows. Backgrounds default to
 * translucent and text to black.
 */
package com.dortaria.mallya.view.pdf

import androidx.annotation.ColorRes
import com.dortaria.mallya.R

class PdfTable(val columnRatios: List<Float>) {
    val headers = mutableListOf<String>()
    val rows = mutableListOf<List<String>>()

    @ColorRes
    var headerBackgroundColor = R.color.translucent

    @ColorRes
    var oddRowBackgroundColor = R.color.translucent

    @ColorRes
    var evenRowBackgroundColor = R.color.translucent

    @ColorRes
    var headerTextColor = R.color.black

    @ColorRes
    var oddRowTextColor = R.color.black

    @ColorRes
    var evenRowTextColor = R.color.black

    /**
     * Appends rather than replaces, so a second call adds the headers again.
     */
    fun setHeaders(headers: List<String>) {
        this.headers.addAll(headers)
    }

    fun addRow(rowTexts: List<String>) {
        this.rows.add(rowTexts)
    }
}
