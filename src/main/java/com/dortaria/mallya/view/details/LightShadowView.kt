/*
 * Shows a device image with a round light spot that can blink over a fixed point of it. The image
 * fills the frame with fit-center scaling. A second, 100 dp square image holding a translucent
 * radial gradient sits above it and is moved after each layout so that its centre lands on the
 * same spot of the scaled picture. makeBlink animates only the spot's alpha, which starts at zero,
 * so the spot stays hidden until it is called. Touches on the device image tint it while pressed
 * and turn a release into a click of the whole view.
 */
package com.dortaria.mallya.view.details

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import com.dortaria.mallya.R

class LightShadowView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Both children are built with the container's own attribute set.
     */
    private val mallyaImage: ImageView = ImageView(context, attrs)
    private val lightImage: ImageView = ImageView(context, attrs)

    private var gradientDrawable: GradientDrawable? = null
    private var animation: ObjectAnimator? = null

    /**
     * Holds a color resource id, which is resolved with getColor when the gradient is built.
     */
    private var currentColor = R.color.white

    init {
        mallyaImage.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(
            mallyaImage, FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        )
        clipToOutline = false

        // The gradient runs from the white resource to translucent and is drawn at alpha 130 of
        // 255, so even its centre is partly see-through.
        gradientDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(context.getColor(currentColor), context.getColor(R.color.translucent))
            ).apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                alpha = 130
            }
        lightImage.setImageDrawable(
            gradientDrawable
        )
        lightImage.alpha = 0F
        // Centers the light on a fixed point of the scaled device image
        lightImage.viewTreeObserver.addOnGlobalLayoutListener {
            if (mallyaImage.drawable != null) {
                // The scale is fit-center's, the smaller of the two: a 300 px wide view showing a
                // 600 px drawable gives 0.5; with view height 400 and intrinsic height 400, distY =
                // (400 - 200) * 0.5 = 100, the top margin of the scaled image.
                val ratio: Float = minOf(
                    mallyaImage.width.toFloat() / mallyaImage.drawable.intrinsicWidth,
                    mallyaImage.height.toFloat() / mallyaImage.drawable.intrinsicHeight)
                val distX =
                    (mallyaImage.width - mallyaImage.drawable.intrinsicWidth * ratio) * 0.5f
                val distY =
                    (mallyaImage.height - mallyaImage.drawable.intrinsicHeight * ratio) * 0.5f

                // Subtracting 50 dp, half the light's side, centres the light on the point; in the
                // example above, x = 0 + 600 * 0.5 * 0.622 - 50 dp, which is 186.6 px minus 50 dp.
                lightImage.translationX = distX + mallyaImage.drawable.intrinsicWidth * ratio * .622f - dpToPx(context, 50f)
                lightImage.translationY = distY + mallyaImage.drawable.intrinsicHeight * ratio * .546f - dpToPx(context, 50f)
            }
        }
        addView(
            lightImage,
            LayoutParams(dpToPx(context, 100f).toInt(), (dpToPx(context, 100f)).toInt())
        )


        // When the view is disabled, returning false leaves the event unconsumed, so there is no
        // tint and no click.
        mallyaImage.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isEnabled) {
                        mallyaImage.setColorFilter(
                            context.getColor(R.color.clearBlue),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        true
                    } else false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isEnabled) {
                        mallyaImage.colorFilter = null
                        // A release counts as a click when x and y are below the container's width
                        // and height, while a cancel only clears the tint.
                        if (event.action == MotionEvent.ACTION_UP && event.x < this.width && event.y < this.height) {
                            performClick()
                        }
                        true
                    } else false
                }
                else -> false
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        configColorLayer()
    }

    private fun configColorLayer() {
        // 50 dp is half of the light's 100 dp side, so the gradient fades out at its edges; init
        // sets the drawable, so the assertion holds.
        gradientDrawable!!.gradientRadius =
            dpToPx(context, 50f)
    }

    private fun dpToPx(context: Context, dpDimen: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpDimen,
            context.resources.displayMetrics
        )
    }

    /**
     * Called without an argument, it shows the easylog drawable.
     */
    fun setImage(easylogImage: Int = R.drawable.easylog) {
        mallyaImage.setImageResource(easylogImage)
    }

    fun makeBlink(totalDuration: Long, repeat: Int) {
        // Cancelling first means a new call restarts the blink instead of leaving two animators
        // driving the same alpha.
        animation?.cancel()
        lightImage.alpha = 0F
        animation = ObjectAnimator.ofFloat(lightImage, "alpha", 1F)
        // There are repeat + 1 legs, each lasting totalDuration / (repeat + 1): 3000 and 3 give
        // four 750 ms legs ending at alpha 0.
        animation?.duration = totalDuration / (repeat + 1)
        animation?.repeatCount = repeat
        animation?.repeatMode = ObjectAnimator.REVERSE
        animation?.start()
    }

}
