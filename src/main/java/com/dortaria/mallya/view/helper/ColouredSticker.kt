package com.dortaria.mallya.view.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * Class with method to generate a circular Bitmap filled with one color and outlined with a second color.
 */
class ColouredSticker {
    companion object {

    /**
     * Generate a square Bitmap of [bitmapSize] with a circle filled with [firstColor] and outlined with [secondColor]
     */
    private fun generateBitMapColouredSticker(bitmapSize:Int, firstColor: Int, secondColor: Int?): Bitmap {

        val bm: Bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bm)

        //create fill paint
        val fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = firstColor
        fillPaint.isAntiAlias = true


        //create stroke paint
        val strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth
        // With no second colour, the outline uses the fill colour, so the sticker looks like a
        // solid disc.
        strokePaint.color = secondColor ?: firstColor
        strokePaint.isAntiAlias = true

        // With the 100 px size, radius is 50 and the circle is drawn at 45. The 10 px stroke is
        // centred on that edge, so it spans 40 to 50 and the outline just reaches the bitmap
        // border.
        val radius = Math.min(canvas.width, canvas.height) / 2
        val cx: Float = (canvas.width / 2).toFloat()
        val cy: Float = (canvas.height / 2).toFloat()
        // The fill is drawn first so the outline sits on top of it.
        canvas.drawCircle(cx, cy, (radius - 5).toFloat(), fillPaint)
        canvas.drawCircle(cx, cy, (radius - 5).toFloat(), strokePaint)

        return bm
    }

    /**
     * Fixed size in pixels of every sticker: a 100 x 100 bitmap.
     */
    private const val bitmapSize = 100
    private const val strokeWidth = 10f

    fun generateBitMapColouredSticker(firstColor: Int, secondColor: Int?): Bitmap {
        return generateBitMapColouredSticker(bitmapSize, firstColor, secondColor)
    }
    }
}
