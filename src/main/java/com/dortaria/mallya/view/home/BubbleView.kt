/*
 * Draws a bubble in one of two modes: a filled circle with a thick coloured ring, or, when
 * priming, a closed teardrop-like path drawn at 70% scale with a drug-coloured outline.
 * onSizeChanged rebuilds both paths and the ring width from the view size. setInjection picks the
 * mode and the colours. onDraw reads those shared fields to paint one shape or the other, so until
 * the first size change the paths are empty and nothing is drawn.
 */
package com.dortaria.mallya.view.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection

class BubbleView(context: Context, attrs: AttributeSet): View(context, attrs) {
    /**
     * Fills the shape in both modes; setInjection sets its colour to grayBlue when priming and to
     * the drug colour otherwise.
     */
    private val bubblePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Ring around the circle in normal mode; its width is set from the view height in
     * configBubbleLayer.
     */
    private val secondaryBubblePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val outerPriminkStrokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 5f
    }

    /**
     * Outline of the priming shape, 7 px wide before the 0.7 canvas scale, so about 4.9 px on
     * screen.
     */
    private val priminkStrokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 7f
    }

    private val bubblePath: Path = Path()
    private val primingPath: Path = Path()

    /**
     * Set by setInjection; decides which path drawBubble paints.
     */
    private var isPriming: Boolean = false

    init {
        clipToOutline = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Both paths depend on the view size, so they are rebuilt on every resize rather than on
        // each draw.
        configBubbleLayer(w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas?) {
        drawBubble(canvas)
    }

    private fun drawBubble(canvas: Canvas?) {
        // The priming shape is shrunk to 70% around the view centre; save and restore keep the
        // scale from leaking into later drawing on the same canvas.
        if (isPriming) {
            canvas?.save()
            canvas?.scale(0.7f, 0.7f, width * 0.5f, height * 0.5f)
            canvas?.drawPath(primingPath, bubblePaint)

            canvas?.drawPath(primingPath, priminkStrokePaint)
            canvas?.restore()
        }
        else {
            canvas?.drawPath(bubblePath, bubblePaint)
            canvas?.drawPath(bubblePath, secondaryBubblePaint)
        }
    }

    private fun configBubbleLayer(width: Float, height: Float) {
        // The ring is 10% of the height and is centred on a circle of radius 40% of the height;
        // for a 200 px tall view that is a 20 px ring covering radius 70 to 90, inside the 100 px
        // half-height.
        secondaryBubblePaint.strokeWidth = (height*0.1f)

        bubblePath.reset()
        bubblePath.addCircle(width * 0.5f,
            height * 0.5f,
            (height * 0.4f),
            Path.Direction.CCW
        )

        primingPath.reset()
        // Three cubic curves form a closed loop: from top point A down the left to B, round the
        // bottom to C, then back up to A. D to H are control points, and the bottom ones sit at
        // full height. For width 100, sideX is 35, so the body spans x 35 to 65.
        val sideX = width * 0.35f
        val pointA = PointF(width * 0.5f, height *0.1f)
        val pointB = PointF(sideX, height * 0.6f)
        val pointC = PointF(width - sideX, height * 0.6f)
        val pointD = PointF(width * 0.5f, height * 0.2f)
        val pointE = PointF(sideX, height * (0.6f - 0.2f))
        val pointF = PointF(sideX, height * 1f)
        val pointG = PointF(width - sideX, height * 1f)
        val pointH = PointF(width - sideX, height * (0.6f - 0.2f))

        primingPath.moveTo(pointA.x, pointA.y)
        primingPath.cubicTo(pointD.x, pointD.y, pointE.x, pointE.y, pointB.x, pointB.y)
        primingPath.cubicTo(pointF.x, pointF.y, pointG.x, pointG.y, pointC.x, pointC.y)
        primingPath.cubicTo(pointH.x, pointH.y, pointD.x, pointD.y, pointA.x, pointA.y)

    }

    /**
     * injection.drug must not be null, or this throws. Only colours and the mode change here, so
     * the view is redrawn; the paths come from onSizeChanged.
     */
    fun setInjection(injection: Injection, showAsPriming: Boolean) {
        this.isPriming = showAsPriming

        if (showAsPriming) {
            bubblePaint.color = context.getColor(R.color.grayBlue)
            outerPriminkStrokePaint.color = context.getColor(R.color.whiteAlpha)
            priminkStrokePaint.color = injection.drug!!.colorInt
        }
        else {
            bubblePaint.color = injection.drug!!.colorInt
            // With no secondary colour, the ring uses the main drug colour and blends into the
            // fill.
            secondaryBubblePaint.color = injection.drug!!.secondaryColorInt ?: injection.drug!!.colorInt
        }
        requestLayout()
        invalidate()
    }

}
