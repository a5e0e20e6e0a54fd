/*
 * Lays out text, images and table rows from top to bottom on an Android Canvas, using a vertical
 * cursor (yOriginOffset) inside the active frame. The caller passes a canvas to setCanvas and
 * picks the page, header or footer frame with setCanvasMode; that call moves the origin to the
 * frame's corner and resets the cursor. The draw calls then advance the cursor. Once the cursor
 * passes the page height minus 50, checkForNewPage closes any open table, resets the cursor and
 * calls drawerCallback.startNewPage. While the callback reports compute mode, the cursor and page
 * breaks still advance but nothing is painted.
 */
package com.dortaria.mallya.view.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.SizeF
import androidx.annotation.ColorRes
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LogUtils
import kotlin.math.max

class PdfDrawer(
    private val context: Context,
    private val drawerCallback: PdfDrawerCallback,
    private val pageFrame: RectF,
    private val headerFrame: RectF,
    private val footerFrame: RectF
) {
    /**
     * Null until setCanvas is called. Every draw goes through ?., so calls made before then paint
     * nothing but still move the cursor.
     */
    private var currentCanvas: Canvas? = null
    /**
     * Distance from the top of the current frame. Text baselines and row tops are placed here.
     */
    private var yOriginOffset: Float = 0f
    private var currentFrame: RectF = pageFrame
    /**
     * drawRow sets this flag and closeTable clears it, so the bottom border of a table is drawn
     * only once.
     */
    private var tableOpened = false

    fun setCanvas(canvas: Canvas) {
        currentCanvas = canvas
        // Set background
        currentCanvas?.drawColor((context.getColor(R.color.white)))
    }

    fun setCanvasMode(canvasMode: CanvasMode) {
        currentFrame = when (canvasMode) {
            CanvasMode.PAGE -> pageFrame
            CanvasMode.HEADER -> headerFrame
            CanvasMode.FOOTER -> footerFrame
        }
        // Resetting to the identity matrix stops translations from an earlier mode from adding up.
        currentCanvas?.setMatrix(Matrix())
        yOriginOffset = 0f
        currentCanvas?.translate(currentFrame.left, currentFrame.top)
    }

    /**
     * Returns the largest size with the source's aspect ratio that fits inside `to`. For example,
     * 200x100 fitted into 100x100 gives width ratio 0.5 and height ratio 1, so the result is
     * 100x50. Equal ratios return `to` unchanged.
     */
    private fun sizeAspectFit(source: SizeF, to: SizeF): SizeF {
        val widthRatio = to.width / source.width
        val heightRatio = to.height / source.height
        var targetSize = to
        if (heightRatio < widthRatio) {
            targetSize = SizeF((heightRatio * source.width), to.height)
        } else if (widthRatio < heightRatio) {
            targetSize = SizeF(to.width, widthRatio * source.height)
        }
        return targetSize
    }

    fun drawImage(frame: RectF, imageResId: Int) {
        // Images never move the cursor. The frame is placed relative to the current frame's
        // origin.
        if (drawerCallback.isInComputeMode()) return
        currentCanvas?.save()
        // The drawable is rasterised at its intrinsic size and then scaled onto the page canvas.
        val drawable = context.getDrawable(imageResId)!!
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        val computedSize =
            sizeAspectFit(
                SizeF(
                    drawable.intrinsicWidth.toFloat(),
                    drawable.intrinsicHeight.toFloat()
                ), SizeF(frame.width(), frame.height())
            )
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        currentCanvas?.scale(
            computedSize.width / drawable.intrinsicWidth,
            computedSize.height / drawable.intrinsicHeight
        )
        // This translation happens in scaled units, so the frame offsets are multiplied by the
        // inverse scale. For example, an intrinsic width of 200 and a fitted width of 100 give a
        // scale of 0.5, so frame.left 40 becomes 80 scaled units, which is 40 px on the page.
        currentCanvas?.translate(
            frame.left * (drawable.intrinsicWidth / computedSize.width),
            frame.top * (drawable.intrinsicHeight / computedSize.height)
        )
        currentCanvas?.drawBitmap(bitmap, 0f, 0f, paint)
        currentCanvas?.restore()
    }

    fun drawText(
        text: String,
        onNewLine: Boolean = true,
        alignment: Paint.Align = Paint.Align.LEFT,
        @ColorRes color: Int = R.color.black,
        textSize: Float = 15f,
        italic: Boolean = false,
        bold: Boolean = false
    ) {
        // The page-break check uses the cursor before this line advances it.
        checkForNewPage()
        LogUtils.d("MALLYA", "DRAW PDF TEXT")
        val textPaint = TextPaint()
        textPaint.color = context.getColor(color)
        textPaint.textSize = textSize
        textPaint.textAlign = alignment
        if (italic) textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        // Bold replaces italic, so passing both flags gives bold only.
        if (bold) textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // x is relative to the frame, and textAlign makes it the left, centre or right anchor of
        // the text.
        val x = when (alignment) {
            Paint.Align.CENTER -> currentFrame.width() / 2
            Paint.Align.RIGHT -> currentFrame.width()
            else -> 0f
        }
        // The baseline moves down by textSize + 4 (19 at the default size). With onNewLine false,
        // the text is drawn on the previous baseline.
        if (onNewLine) yOriginOffset += textSize + 4
        if (!drawerCallback.isInComputeMode()) {
            currentCanvas?.drawText(
                text,
                x,
                yOriginOffset,
                textPaint
            )
        }
    }

    /**
     * Moves the cursor only. There is no page-break check until the next draw.
     */
    fun addSpan(height: Float) {
        yOriginOffset += height
    }

    fun drawTable(pdfTable: PdfTable) {
        drawTableHeader(pdfTable)
        // Rows alternate colours, and closeTable then draws the bottom border under the last row.
        for ((index, _) in pdfTable.rows.withIndex()) {
            drawTableRow(pdfTable, index)
        }
        closeTable()
    }

    private fun drawTableHeader(pdfTable: PdfTable) {
        // With no headers, the table starts directly with its first data row.
        if (pdfTable.headers.isEmpty()) return
        checkForNewPage()
        drawRow(
            pdfTable.headers,
            pdfTable.columnRatios,
            pdfTable.headerBackgroundColor,
            14,
            pdfTable.headerTextColor
        )
    }

    private fun drawTableRow(pdfTable: PdfTable, index: Int) {
        checkForNewPage()
        var rowBackground = pdfTable.oddRowBackgroundColor
        var textColor = pdfTable.oddRowTextColor
        // Index 0 counts as even, so the first data row uses the even colours.
        if (index % 2 == 0) {
            rowBackground = pdfTable.evenRowBackgroundColor
            textColor = pdfTable.evenRowTextColor
        }
        drawRow(pdfTable.rows[index], pdfTable.columnRatios, rowBackground, 14, textColor)
    }

    /**
     * Measures each cell, makes the row as tall as its tallest cell, paints the background and the
     * top and left borders, centres each text vertically, and then advances the cursor by the row
     * height.
     */
    private fun drawRow(
        rowTexts: List<String>,
        columnsRatios: List<Float>,
        @ColorRes rowColor: Int,
        textSize: Int,
        @ColorRes textColor: Int
    ) {
        val rowPaint = Paint()
        rowPaint.style = Paint.Style.FILL
        rowPaint.color = context.getColor(rowColor)
        val rowStroke = Paint()
        rowStroke.style = Paint.Style.STROKE
        rowStroke.color = context.getColor(R.color.black)
        val layouts = ArrayList<StaticLayout>()
        var xOrigin = 0f
        var maxHeight = 0f
        // Measure layout
        for (index in columnsRatios.indices) {
            // Cells are indexed by columnRatios, so a row with fewer texts than ratios throws, and
            // any extra texts are ignored.
            val text = rowTexts[index]
            // For example, a ratio of 0.25 of a 400 px frame gives a 100 px cell. The text wraps
            // at 95 px because 5 px are kept as padding.
            val width = currentFrame.width() * columnsRatios[index]
            val textPaint = TextPaint()
            textPaint.color = context.getColor(textColor)
            textPaint.textSize = textSize.toFloat()
            val staticLayout = StaticLayout.Builder.obtain(
                text, 0, text.length, textPaint, width.toInt() - 5
            )
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build()
            layouts.add(staticLayout)
            maxHeight = max(maxHeight, staticLayout.height.toFloat())
        }
        if (!drawerCallback.isInComputeMode()) {
            // Draw background
            currentCanvas?.drawRect(
                0f,
                yOriginOffset,
                currentFrame.width(),
                yOriginOffset + maxHeight,
                rowPaint
            )
            // Draw the top and left border of each cell
            var lineX = 0f
            for (index in columnsRatios.indices) {
                val nextLineX = lineX + currentFrame.width() * columnsRatios[index]
                // Each row draws only its top edge. The next row's top or closeTable forms the
                // bottom edge.
                currentCanvas?.drawLine(
                    nextLineX,
                    yOriginOffset,
                    lineX,
                    yOriginOffset,
                    rowStroke
                )
                currentCanvas?.drawLine(
                    lineX,
                    yOriginOffset,
                    lineX,
                    yOriginOffset + maxHeight,
                    rowStroke
                )
                lineX += currentFrame.width() * columnsRatios[index]
            }
            // Right border of the row
            currentCanvas?.drawLine(
                currentFrame.width(),
                yOriginOffset,
                currentFrame.width(),
                yOriginOffset + maxHeight,
                rowStroke
            )
        }
        xOrigin = 0f
        // Draw text
        for (index in columnsRatios.indices) {
            val width = currentFrame.width() * columnsRatios[index]
            if (!drawerCallback.isInComputeMode()) {
                val staticLayout = layouts[index]
                currentCanvas?.save()
                // Decal the beggining of the text
                currentCanvas?.translate(
                    xOrigin + (5 * 0.5f),
                    yOriginOffset + ((maxHeight - staticLayout.height) / 2)
                )
                staticLayout.draw(currentCanvas)
                currentCanvas?.restore()
            }
            xOrigin += width
        }
        yOriginOffset += maxHeight
        tableOpened = true
    }

    private fun checkForNewPage() {
        when {
            // The threshold always uses pageFrame, even in header or footer mode. For example, a
            // height of 800 breaks only once the cursor exceeds 750, so a row that starts at 740
            // is still drawn in full.
            yOriginOffset > pageFrame.height() - 50 -> {
                // Close current table if opened
                if (tableOpened) closeTable()
                yOriginOffset = 0f
                // The canvas and mode are not changed here, so any new canvas has to come through
                // setCanvas.
                drawerCallback.startNewPage()
            }
        }
    }

    /**
     * Safe to call repeatedly. It draws the bottom border at the cursor only while a table is
     * open.
     */
    private fun closeTable() {
        // Close current table if opened
        if (tableOpened) {
            tableOpened = false
            val rowStroke = Paint()
            rowStroke.style = Paint.Style.STROKE
            rowStroke.color = context.getColor(R.color.black)
            if (!drawerCallback.isInComputeMode())
                currentCanvas?.drawLine(
                    0f,
                    yOriginOffset,
                    currentFrame.width(),
                    yOriginOffset,
                    rowStroke
                )
        }
    }

    /**
     * Chooses which of the constructor frames setCanvasMode positions the canvas to.
     */
    enum class CanvasMode {
        PAGE, HEADER, FOOTER
    }
}
