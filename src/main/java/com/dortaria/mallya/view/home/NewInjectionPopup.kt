/*
 * Shows a full-screen overlay announcing newly detected injections. display() sorts them newest
 * first, fills the bubble and text views from the newest one, then fades in the content while view
 * animations play on the bubble and texts. hide() runs the reverse animations; when its fade ends
 * it sets the view to GONE and calls the stored hide callback once. The OK button and the dose
 * warning text both lead to hide(), and the warning also passes the newest injection to the
 * warning callback. firstInjection and both callbacks are set by display(), so display() must run
 * before either tap can act.
 */
package com.dortaria.mallya.view.home

import android.animation.Animator
import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.utils.UIColor
import com.dortaria.mallya.view.utils.setSafeClickListener

import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Date

/**
 * The only constructor requires a non-null AttributeSet, which fits creation by layout inflation.
 */
class NewInjectionPopup(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Set only in display(); reading it earlier throws UninitializedPropertyAccessException, which
     * is why the warning listener that reads it is attached in display().
     */
    private lateinit var firstInjection: Injection
    /**
     * Replaced on every display() and cleared after hide()'s fade ends, so each stored callback
     * runs at most once.
     */
    internal var hidePopupCallback: (() -> Unit)? = null
    /**
     * Cleared after the first warning tap, so later taps before the next display() do not call it
     * again.
     */
    private var warningClickCallback: ((Injection) -> Unit)? = null

    /**
     * Short time style in the default locale, fixed when the view is built.
     */
    private val timeFormatter: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * For example, a dose of 4.0 prints as "4" and 4.56 prints as "4.6".
     */
    private val doseNumberFormatter: DecimalFormat = DecimalFormat().apply {
        minimumFractionDigits = 0  // 整数の場合に小数点なしとする
        maximumFractionDigits = 1  // 小数点の桁数は1としておく。
    }

    init {
        // Inflating with this as the parent attaches the layout's children here, so every
        // findViewById below searches them.
        ConstraintLayout.inflate(context, R.layout.new_injection_popup, this)

        findViewById<Button>(R.id.okButton).setSafeClickListener(::onOkButtonClick)
    }

    /**
     * Month and day without the year, localized through the view's context.
     */
    private fun formatDate(date: Date): String {
        val dateFlag = (DateUtils.FORMAT_SHOW_DATE
                or DateUtils.FORMAT_NO_YEAR)
        return DateUtils.formatDateTime(context, date.time, dateFlag)
    }

    /**
     * Hides only when handed the OK button or a view sharing its id.
     */
    internal fun onOkButtonClick(view: View) {
        if (view.id == findViewById<Button>(R.id.okButton).id) {
            hide()
        }
    }

    /**
     * Expects a non-empty list whose newest entry has a non-null drug and date; otherwise first()
     * or a !! throws. The callbacks passed here replace any earlier ones.
     */
    fun display(newInjections: List<Injection>, deviceSlot: EasylogSlot,
                hidePopupCallback: () -> Unit, warningClickCallback: (Injection) -> Unit) {
        // 来ている表示アニメーション、非表示アニメーションを終了
        findViewById<ConstraintLayout>(R.id.popup_content).clearAnimation()
        // Stops animations left over from an earlier display() or hide() so the new ones start
        // from a clean state.
        findViewById<BubbleView>(R.id.bubbleView).clearAnimation()
        findViewById<TextView>(R.id.dateTextView).clearAnimation()
        findViewById<TextView>(R.id.timeTextView).clearAnimation()
        findViewById<TextView>(R.id.doseTextView).clearAnimation()
        findViewById<TextView>(R.id.unitTextView).clearAnimation()

        // Stored before any animation starts, so a fade-out finishing later calls this callback
        // rather than the old one.
        this.hidePopupCallback = hidePopupCallback
        this.warningClickCallback = warningClickCallback

        // Newest first; an injection with a null date sorts last, since nulls compare lowest.
        val yetDisplayNewInjection = newInjections.sortedByDescending { it.date }
        // Starting from fully transparent makes the fade-in visible even if a previous hide()
        // stopped at 0.01 or part way.
        findViewById<ConstraintLayout>(R.id.popup_content).alpha = 0.0f
        visibility = View.VISIBLE
        // Only the newest injection fills the bubble and texts; the others count only toward the
        // plural texts.
        firstInjection = yetDisplayNewInjection.first()
        val bv = findViewById<BubbleView>(R.id.bubbleView)
        // 各表示項目を設定
        bv.setInjection(firstInjection, false)

        // 上部のテキスト
        findViewById<TextView>(R.id.topTextView).text = resources.getQuantityString(
            R.plurals.home_popup_top_text,
            newInjections.size,
            newInjections.size
        )

        // 最終注入タイトル { プライミング/投与 }
        if (firstInjection.isPriming) {
            // The plural form follows the total count, but the priming or dose wording comes only
            // from the newest injection.
            findViewById<TextView>(R.id.titileDoneDate).text = resources.getQuantityString(
                R.plurals.injectionpopup_label_latestPriming,
                newInjections.size
            )
        } else {
            findViewById<TextView>(R.id.titileDoneDate).text = resources.getQuantityString(
                R.plurals.injectionpopup_label_latestDose,
                newInjections.size
            )
        }

        // 日付
        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        // Date, time and drug name all take the drug's colour.
        dateTextView.setTextColor(firstInjection.drug!!.colorInt)
        // 時間
        val timeTextView = findViewById<TextView>(R.id.timeTextView)
        timeTextView.setTextColor(firstInjection.drug!!.colorInt)
        // 薬剤名
        val drugTextView = findViewById<TextView>(R.id.drugTextView)
        drugTextView.setTextColor(firstInjection.drug!!.colorInt)
        // 上記3つの文字色の周りの白縁を設定
        dateTextView.setShadowLayer(1f, 1f, 1f, resources.getColor(R.color.white, null))
        timeTextView.setShadowLayer(1f, 1f, 1f, resources.getColor(R.color.white, null))
        drugTextView.setShadowLayer(1f, 1f, 1f, resources.getColor(R.color.white, null))
        // 設定内容
        dateTextView.text = resources.getString(
            R.string.injectionpopup_label_latestDate,
            formatDate(firstInjection.date!!)
        )
        // Short style, for example "14:05" or "2:05 PM" depending on locale.
        timeTextView.text = resources.getString(
            R.string.injectionpopup_label_latestTime,
            timeFormatter.format(firstInjection.date!!)
        )
        drugTextView.text = firstInjection.drug!!.name

        // 投与量
        // 色は薬剤カラーを元に文字色をモノクロ変換する
        if (UIColor.isTooBrightness(firstInjection.drug!!.colorInt)) {
            // 黒文字
            findViewById<TextView>(R.id.doseTextView).setTextColor(
                resources.getColor(
                    R.color.black,
                    null
                )
            )
            findViewById<TextView>(R.id.unitTextView).setTextColor(
                resources.getColor(
                    R.color.black,
                    null
                )
            )
        } else {
            // 白文字
            findViewById<TextView>(R.id.doseTextView).setTextColor(
                resources.getColor(
                    R.color.white,
                    null
                )
            )
            findViewById<TextView>(R.id.unitTextView).setTextColor(
                resources.getColor(
                    R.color.white,
                    null
                )
            )
        }
        // 実量セット
        if (firstInjection.hasIncrementSet) {
            // 通常注入メッセージ
            findViewById<LinearLayout>(R.id.doseLayout).visibility = View.VISIBLE
            // 実量を指定してください
            findViewById<TextView>(R.id.doseToSpecifyTextView).visibility = View.INVISIBLE
            val dose = findViewById<TextView>(R.id.doseTextView)
            // Uses doseNumberFormatter, so a whole dose shows no decimal point.
            dose.text = doseNumberFormatter.format(firstInjection.dose)
            // Removes the warning listener a previous display() may have attached, so this
            // injection's warning text does nothing.
            findViewById<TextView>(R.id.doseToSpecifyTextView).setOnClickListener(null)
        } else {
            // 実量指定を促すメッセージ
            // 通常注入メッセージ
            findViewById<LinearLayout>(R.id.doseLayout).visibility = View.INVISIBLE
            // 実量を指定してください
            findViewById<TextView>(R.id.doseToSpecifyTextView).visibility = View.VISIBLE
            // The tap handler hides the popup and hands firstInjection to warningClickCallback.
            findViewById<TextView>(R.id.doseToSpecifyTextView).setOnClickListener(::onWarningTouched)
        }
        // 単位表示
        val unitTextView = findViewById<TextView>(R.id.unitTextView)
        // Exact, case-sensitive match; any other unit string leaves the unit text empty.
        if (firstInjection.drug!!.unit == "IU") {
            unitTextView.text = context.getString(R.string.common_insulinUnit)
        } else {
            unitTextView.text = ""
        }

        // Runs after the dose branch and overrides it: a priming injection with its increment set
        // still gets doseLayout hidden, while the warning text keeps the visibility set above.
        if (firstInjection.isPriming) {
            findViewById<TextView>(R.id.dosePrimingTextView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.doseLayout).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.detectedAsPrimingLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.detectedAsPrimingLayout).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.dosePrimingTextView).visibility = View.INVISIBLE
        }

        // animate() returns the view's single ViewPropertyAnimator, the same object hide()
        // configures, so settings from one call carry over until replaced.
        val popupAnimation = findViewById<ConstraintLayout>(R.id.popup_content).animate().apply {
            // A fade-out still running from hide() leaves its listener on this shared animator.
            setListener(null)
            // 300 ms, matching the fade-out in hide().
            duration = 300
            alpha(1.0f)
        }

        // アニメーション設定の文字の表示
        val injectionPopupDisplayTextAnimation =
            AnimationUtils.loadAnimation(context, R.anim.anim_injection_popup_display_text)
        // One Animation object is shared by the four texts, so they move in step.
        dateTextView.animation = injectionPopupDisplayTextAnimation
        timeTextView.animation = injectionPopupDisplayTextAnimation
        findViewById<TextView>(R.id.doseTextView).animation =
            injectionPopupDisplayTextAnimation
        findViewById<TextView>(R.id.unitTextView).animation =
            injectionPopupDisplayTextAnimation
        // アニメーション設定のバブル表示
        val injectionPopupDisplayAnimation =
            AnimationUtils.loadAnimation(context, R.anim.anim_injection_popup_display)
        // The bubble gets its own display animation, separate from the text one.
        bv.animation = injectionPopupDisplayAnimation
        // ポップアップウィンドウのフェードイン
        popupAnimation.start()
        // バブル表示開始
        bv.animation.start()
        // 文字表示を順番で開始
        dateTextView.animation.start()
        // Each view's animation is started explicitly after being set.
        timeTextView.animation.start()
        findViewById<TextView>(R.id.doseTextView).animation.start()
        findViewById<TextView>(R.id.unitTextView).animation.start()
    }

    /**
     * Can be called without a prior display(); it then just animates and calls no callback, since
     * hidePopupCallback starts null.
     */
    fun hide() {
        // 来ている表示アニメーション、非表示アニメーションを終了
        findViewById<ConstraintLayout>(R.id.popup_content).clearAnimation()
        findViewById<BubbleView>(R.id.bubbleView).clearAnimation()
        findViewById<TextView>(R.id.dateTextView).clearAnimation()
        findViewById<TextView>(R.id.timeTextView).clearAnimation()
        findViewById<LinearLayout>(R.id.doseLayout).clearAnimation()
        findViewById<TextView>(R.id.doseTextView).clearAnimation()
        findViewById<TextView>(R.id.unitTextView).clearAnimation()

        val popupAnimation = findViewById<ConstraintLayout>(R.id.popup_content).animate().apply {
            // Fades toward 0.01 rather than 0; the view is set to GONE when the fade ends anyway.
            alpha(0.01f)
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // Removing the listener from the shared animator keeps a later display()
                    // fade-in from running this end logic again.
                    this@apply.setListener(null)
                    // GONE removes the overlay from layout, so it stops consuming touches.
                    this@NewInjectionPopup.visibility = View.GONE
                    // Reads the field when the fade ends, then clears it so the same callback
                    // cannot run twice.
                    this@NewInjectionPopup.hidePopupCallback?.let { it() }
                    this@NewInjectionPopup.hidePopupCallback = null
                }

                // display() removes this listener before its fade-in cancels this fade, and has
                // already set its own hidePopupCallback.
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            // Applied when start() is called below, together with the alpha target and listener.
            duration = 300
        }

        // アニメーション設定(文字の非表示)
        val injectionPopupHideTextAnimation =
            AnimationUtils.loadAnimation(context, R.anim.anim_injection_popup_hide_text)
        // アニメーション設定の文字フェードアウト
        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        val timeTextView = findViewById<TextView>(R.id.timeTextView)
        val doseTextView = findViewById<TextView>(R.id.doseTextView)
        val unitTextView = findViewById<TextView>(R.id.unitTextView)
        dateTextView.animation = injectionPopupHideTextAnimation
        timeTextView.animation = injectionPopupHideTextAnimation
        doseTextView.animation = injectionPopupHideTextAnimation
        unitTextView.animation = injectionPopupHideTextAnimation
        // アニメーション設定(バブルの非表示)
        val injectionPopupHideTAnimation =
            AnimationUtils.loadAnimation(context, R.anim.anim_injection_popup_hide)
        // バブル非表示の適応
        val bv = findViewById<BubbleView>(R.id.bubbleView)
        // The bubble hide animation is separate from the text fade-out.
        bv.animation = injectionPopupHideTAnimation

        // アニメーション開始
        // バブル非表示
        bv.animation.start()

        // ポップアップウィンドウのフェードアウト
        popupAnimation.start()

        // 文字表示を順番で開始
        dateTextView.animation.start()
        timeTextView.animation.start()
        doseTextView.animation.start()
        unitTextView.animation.start()
    }

    /**
     * Touches that no child handles are consumed here, so they do not reach views beneath the
     * overlay while it is visible.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // onTouchEventをtrueにするとそれ以下のViewでのTouch系イベントが処理されない
        // つまり、それ以下のViewにあるButtonなどが無効化される
        return true
    }

    /**
     * Acts only when the increment is not set, matching the case in which display() attached this
     * listener.
     */
    private fun onWarningTouched(view: View) {
        if (firstInjection.hasIncrementSet == false) {
            // hide() runs on the UI thread after 100 ms, while the warning callback below runs at
            // once, before the fade starts.
            postDelayed({
                hide()
            }, 100)
            // Cleared straight after the call, so repeated taps within the delay invoke it only
            // once.
            warningClickCallback?.let { it(firstInjection) }
            this.warningClickCallback = null
        }
    }
}
