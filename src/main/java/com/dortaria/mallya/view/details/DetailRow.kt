/*
 * Builds a settings-style row from the detail_row layout and its styled attributes: a label, an
 * optional extra layout, and either an image or, for cell type 1, a switch. The constructor reads
 * the attributes once, and after that the row only draws divider lines and filters touches.
 * onSizeChanged rebuilds the two divider paths for the new size, and draw paints them over the
 * children, the top one only when the border attribute is set. Callers reach the switch through
 * the switch property and recolour the label and image through setTextColor and setTint.
 */
package com.dortaria.mallya.view.details

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dortaria.mallya.R

class DetailRow(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private lateinit var detailLabel: TextView
    private lateinit var switchView: Switch
    private lateinit var detailImage: ImageView

    /**
     * False only for cell type 1, where onTouchEvent reports every event as unhandled, so the row
     * neither shows a pressed state nor clicks.
     */
    private var selectable = true

    private var hasTopBorder = false

    /**
     * This initialiser runs before init.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.preference_divider)
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.resources.displayMetrics
        )
    }

    init {
        // A ViewGroup skips its own drawing by default, and without this flag the divider lines
        // would not be painted.
        setWillNotDraw(false)
        // The layout is inflated into this row, so the returned view is the row itself and the
        // lookups below search its new children.
        val view = ConstraintLayout.inflate(context, R.layout.detail_row, this)
        detailLabel = view.findViewById(R.id.detail_label)
        val extraLayout = view.findViewById<FrameLayout?>(R.id.detail_extra)
        switchView = view.findViewById(R.id.detail_switch)
        detailImage = view.findViewById(R.id.detail_image)
        // In the reads below, -1 marks an absent integer or resource id; recycle sits in finally
        // so the TypedArray is returned even if a read throws.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.DetailRow,
            0, 0
        ).apply {
            try {
                detailLabel.text = this.getString(R.styleable.DetailRow_detailLabel)
                val viewType = this.getInteger(R.styleable.DetailRow_detailCellType, -1)
                // A row of type 1 shows a switch instead of an image and ignores touches
                if (viewType == 1) {
                    selectable = false
                    switchView.visibility = VISIBLE
                    detailImage.visibility = GONE
                }
                val extraLayoutId = this.getResourceId(R.styleable.DetailRow_detailExtraLayout, -1)
                if (extraLayoutId != -1) {
                    // The extra layout is attached inside the detail_extra frame, not directly to
                    // the row.
                    inflate(context, extraLayoutId, extraLayout)
                }
                val extraImageId = this.getResourceId(R.styleable.DetailRow_detailImage, -1)
                if (extraImageId != -1) {
                    detailImage.setImageResource(extraImageId)
                }
                hasTopBorder = this.getBoolean(R.styleable.DetailRow_detailBorder, false)
            } finally {
                this.recycle()
            }
        }

    }


    val switch: Switch get() {
        return switchView
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (selectable) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        configLines(w.toFloat(), h.toFloat())
    }

    /**
     * The lines are drawn after super.draw so that they lie above the background and the children.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        drawLines(canvas)
    }

    private fun drawLines(canvas: Canvas?) {
        if (hasTopBorder) {
            canvas?.drawPath(topLinePath, linePaint)
        }
        canvas?.drawPath(bottomLinePath, linePaint)
    }


    private fun configLines(width: Float, height: Float) {
        topLinePath.reset()
        bottomLinePath.reset()
        topLinePath.moveTo(0f, 0f)
        topLinePath.lineTo(width, 0f)
        bottomLinePath.moveTo(0f, height)
        bottomLinePath.lineTo(width, height)
    }

    /**
     * The argument is passed straight on as a color value; it is not resolved from resources here.
     */
    fun setTextColor(colorRes: Int) {
        detailLabel.setTextColor(colorRes)
    }

    /**
     * SRC_IN keeps the image's alpha and replaces all of its colours with the given one.
     */
    fun setTint(colorRes: Int) {
        detailImage.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN)
    }

    /**
     * These are created after the init block, in declaration order, and onSizeChanged and draw
     * only run once construction has finished.
     */
    private val topLinePath: Path = Path()
    private val bottomLinePath: Path = Path()


}
