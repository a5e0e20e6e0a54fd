/*
 * RecyclerView adapter that shows one bitmap per item, each in the ImageView of a pdf_page_view
 * layout, which is how PdfReportActivity lists the report's pages.
 */
package com.dortaria.mallya.view.pdf

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R

class PdfViewerAdapter : RecyclerView.Adapter<PdfViewerAdapter.PdfPageHolder>() {
    /**
     * The list is public and mutable. Whoever changes it must notify the adapter, as
     * PdfReportActivity does after replacing its contents.
     */
    var dataSet = mutableListOf<Bitmap>()

    class PdfPageHolder(pdfPageItem: View) : RecyclerView.ViewHolder(pdfPageItem) {
        val pdfImageView: ImageView = pdfPageItem.findViewById(R.id.pdfImage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PdfPageHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.pdf_page_view, viewGroup, false)

        return PdfPageHolder(view)
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: PdfPageHolder, position: Int) {
        // The position indexes dataSet directly, so the list order is the order of the pages on
        // screen.
        val pageBitmap = dataSet[position]
        holder.pdfImageView.setImageBitmap(pageBitmap)
    }
}
