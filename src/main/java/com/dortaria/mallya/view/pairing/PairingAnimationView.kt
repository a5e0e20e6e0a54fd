/*
 * Runs a looping pairing animation in which easylogImage slides toward iPhoneImage and shrinks,
 * the popup fades in, the finger slides in from off-screen, and the tap image flashes. After a 2 s
 * pause everything fades out, and the cycle starts again. Each step is a Runnable that starts the
 * next one through withEndAction, so the steps run one after another. The shared animationStopped
 * flag is read only by restart. computePositions runs on every layout pass and supplies the
 * offsets that the animations and reset use.
 */
package com.dortaria.mallya.view.pairing

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.dortaria.mallya.R
import com.dortaria.mallya.utils.LogUtils

class PairingAnimationView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val easylogImage: ImageView
    private val iPhoneImage: ImageView
    private val popupImage: ImageView
    private val fingerImage: ImageView
    private val fingerClickImage: ImageView
    private val guidelineHorizon: Guideline
    /**
     * Moves easylogImage's left edge onto iPhoneImage's right edge. For example, a left of 300 and
     * a right of 120 give -(300 - 120) = -180, which shifts the image 180 px to the left.
     */
    private var endTranslationXEasylogImage: Float = 0f
    /**
     * These stay 0 until the first layout pass, so a reset before that leaves the finger at its
     * layout position.
     */
    private var startTranslationXFingerImage: Float = 0f
    private var startTranslationYFingerImage: Float = 0f
    /**
     * Only restart checks this flag. A cycle that is already running is halted by the cancel in
     * reset, not by the flag.
     */
    private var animationStopped:Boolean = false
    private val interpolator = AccelerateDecelerateInterpolator()

    init {
        val root = inflate(context, R.layout.pairing_animation_init, this)
        easylogImage = root.findViewById(R.id.easylogImage)
        iPhoneImage = root.findViewById(R.id.iPhoneImage)
        popupImage = root.findViewById(R.id.pairingPopupImage)
        fingerImage = root.findViewById(R.id.fingerImage)
        fingerClickImage = root.findViewById(R.id.fingerClickImage)
        guidelineHorizon = root.findViewById(R.id.guideline_horizon)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right:Int, bottom:Int){
        super.onLayout(changed, left, top, right, bottom)
        computePositions()
    }
    private fun computePositions(){
        endTranslationXEasylogImage = -(easylogImage.left.toFloat() - iPhoneImage.right)
        // Puts the finger's right edge at the parent's left edge. For example, a left of 200 and a
        // width of 80 give -280, so the finger spans -80..0.
        startTranslationXFingerImage = -fingerImage.left.toFloat() - fingerImage.width
        startTranslationYFingerImage = -100f
        // These are reapplied on every layout pass, so a relayout during a cycle also moves the
        // finger back to its start.
        fingerImage.translationX =startTranslationXFingerImage
        fingerImage.translationY =startTranslationYFingerImage
    }

    fun startAnimation() {
        // post defers the work to the view's UI-thread message queue, so the flag and the first
        // step run there.
        post {
            this.animationStopped = false
            animateEasylogImage.run()
        }
    }
    fun stopAnimation() {
        post {
            this.animationStopped = true
            // reset cancels the running animators, so the chain stops at once instead of finishing
            // its current cycle.
            reset.run()
        }
    }

    //-----------------------------------------------------
    //
    // MARK - Animations
    //
    //-----------------------------------------------------
    private val animateEasylogImage: Runnable = Runnable {
        LogUtils.d("MALLYA","ANIMATE animateEasylogImage")
        // Slides the image left by endTranslationXEasylogImage while it scales to 0.7 over 2 s.
        // Its end action starts the popup step.
        easylogImage.animate().setInterpolator(interpolator).withEndAction(animatePopupImage).setDuration(2000).  translationX(endTranslationXEasylogImage).scaleX(0.7f).scaleY(0.7f).start()
    }

    private val animatePopupImage = Runnable {
        LogUtils.d("MALLYA","ANIMATE animatePopupImage")
        // Fades the popup to fully visible. reset sets its alpha to 0, so each later cycle fades
        // it in from hidden.
        popupImage.animate().setInterpolator(interpolator).withEndAction(animateFingerImage).setDuration(1500  ).alpha(1.0f).start()
    }

    private val animateFingerImage = Runnable {
        LogUtils.d("MALLYA","ANIMATE animateFingerImage")
        // Translation 0 returns the finger to its layout position from the off-screen start set in
        // computePositions.
        fingerImage.animate().setInterpolator(interpolator).withEndAction(animateFingerClickImage).setDuration(2000).  translationX(0.0f).translationY(0.0f).start()
    }

    private val animateFingerClickImage = Runnable {
        LogUtils.d("MALLYA","ANIMATE animateFingerClickImage ")
        fingerClickImage.animate().setInterpolator(interpolator).withEndAction(resetPositions).setDuration(100).alpha(1.0f).start()
        // The finger fades out in 50 ms while the tap image fades in. Only the tap image's end
        // action continues the chain.
        fingerImage.animate().withEndAction {  }.setDuration(100/2).alpha(0.0f).start()
    }

    private val resetPositions = Runnable {
        LogUtils.d("MALLYA","ANIMATE resetPositions")
        // All four fades wait 2000 ms and last 1000 ms, so they end together. Only easylogImage's
        // end action triggers restart.
        easylogImage.animate().withEndAction(restart).setDuration(1000).alpha(0.0f).setStartDelay(2000).start()
        popupImage.animate().withEndAction{  }.setDuration(1000). alpha(0.0f).setStartDelay(2000).start()
        fingerImage.animate().withEndAction{  }.setDuration(1000). alpha(0.0f).setStartDelay(2000).start()
        fingerClickImage.animate().withEndAction{  }.setDuration(1000).alpha(0.0f).setStartDelay(2000).start()
    }

    private val restart = Runnable {
        // The fades leave every view at alpha 0, so reset has to restore the views before the next
        // cycle.
        reset.run()
        if(!animationStopped) animateEasylogImage.run()
    }

    private val reset = Runnable {
        // The 2000 ms start delay set in resetPositions stays on each view's animator. Resetting
        // it to 0 stops the next cycle from inheriting that delay.
        easylogImage.animate().withEndAction{}.setStartDelay(0).cancel()
        popupImage.animate().withEndAction{  }.setStartDelay(0).cancel()
        fingerImage.animate().withEndAction{  }. setStartDelay(0). cancel()
        fingerClickImage.animate().withEndAction{}. setStartDelay(0).cancel()

        // The device image and finger are restored; the popup and tap images are hidden again, as a
        // stop may come before their fade-out.
        popupImage.alpha = 0f
        fingerClickImage.alpha = 0f
        easylogImage.alpha = 1f
        // Undoes the slide and the 0.7 scale applied by animateEasylogImage.
        easylogImage.translationX = 0f
        easylogImage.scaleY = 1f
        easylogImage.scaleX = 1f

        fingerImage.alpha = 1f
        fingerImage.translationX = startTranslationXFingerImage
        fingerImage.translationY = startTranslationYFingerImage
    }
}
