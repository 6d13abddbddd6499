/*
 * Slides an inflated layout into a parent ViewGroup from its top or bottom edge, optionally over a
 * dimming overlay, and slides it back out. The constructor builds a full-size wrapper that holds
 * the optional overlay and the panel. show() attaches the wrapper, fades the overlay to half alpha
 * and animates the panel in from an offset equal to its own height. Hiding goes through an Rx
 * timer: show() schedules one after a positive duration, and hide() schedules one with no delay.
 * Either path ends in animateOut, which removes the wrapper after closeAnimationDuration; the
 * pending timer disposable is the state shared between these methods.
 */
package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come from create() or show() in the companion. duration
 * is the auto-hide delay in milliseconds.
 */
class SlidingPanel private constructor(@LayoutRes layout: Int,
                                       private val parent: ViewGroup,
                                       private val origin: Origin,
                                       useOverlay: Boolean,
                                       private val duration: Long,
                                       private val openAnimationDuration: Long,
                                       private val closeAnimationDuration: Long) {
    enum class Origin {
        TOP,
        BOTTOM
    }

    /**
     * Assigned once in init; it fills the width and wraps its content height.
     */
    val view: View
    private val wrapper = FrameLayout(parent.context)
    /**
     * Holds the pending hide timer set by scheduleHideAnimations, or null when no timer is
     * pending.
     */
    private var timerAnimation: Disposable? = null
    /**
     * Stays null unless useOverlay was true.
     */
    private var overlay: View? = null

    /**
     * When this is false, tapping the overlay doesn't hide the panel; a direct call to hide()
     * ignores this flag.
     */
    var cancelable = true
    /**
     * The setter has a different JVM name so it doesn't clash with setOnHide below. hide() invokes
     * this at its start, before the close animation runs; a timed auto-hide from show() does not
     * invoke it.
     */
    @set:JvmName("assignOnHide") var onHide: (() -> Unit)? = null
    fun setOnHide(listener: () -> Unit) { onHide = listener }

    init {
        // The wrapper and its overlay cover the whole parent and catch taps outside the panel.
        wrapper.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (useOverlay) {
            overlay = View(parent.context).apply {
                background = ColorDrawable(Color.BLACK)
                alpha = 0F
                // Overlay taps hide the panel only while cancelable is true.
                setOnClickListener { if (cancelable) hide() }
            }

            wrapper.addView(overlay)
        }

        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with the wrapper as root but not attached makes the layout params
        // FrameLayout.LayoutParams, which the cast below relies on.
        view = inflater.inflate(layout, wrapper, false)

        val lp = view.layoutParams as FrameLayout.LayoutParams
        // Full width with wrap-content height, so the slide distance equals the measured content
        // height.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The gravity pins the panel to the edge it slides from.
        lp.gravity = if (origin == Origin.BOTTOM) Gravity.BOTTOM
        else Gravity.TOP

        wrapper.addView(view)
        // Swallow touches on the panel so they don't reach the overlay behind it
        view.setOnTouchListener { _, _ -> true }
    }

    fun show(): SlidingPanel {
        // addView throws if the wrapper already has a parent, so each panel can be shown only
        // once.
        parent.addView(wrapper)

        overlay?.animate()?.alpha(0.5F)?.setDuration(openAnimationDuration)?.start()

        // Before layout the parent's width reads 0, so the panel is measured against the display
        // width instead.
        val width = if (parent.width == 0) {
            parent.context.resources.displayMetrics.widthPixels
        } else {
            parent.width
        }

        // The panel isn't laid out yet, so it is measured here with an exact width and unbounded
        // height to get its natural height. For example, 320 px of content on BOTTOM starts at
        // translationY 320 and slides to 0.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val height = view.measuredHeight

        // Starts offset by its own height outside its edge (above for TOP, below for BOTTOM) and
        // slides to 0.
        view.translationY = if (origin == Origin.TOP) -height.toFloat() else height.toFloat()
        view.animate()
            ?.translationY(0F)
            ?.setDuration(openAnimationDuration)
            ?.setInterpolator(DecelerateInterpolator())
            ?.start()

        // A duration of 0 or the default -1 leaves the panel up until hide() is called.
        if (duration > 0) {
            scheduleHideAnimations(duration)
        }

        return this
    }

    /**
     * The pending auto-hide timer is cancelled first so that it can't start a second close
     * animation, and then the close starts at once.
     */
    fun hide() {
        onHide?.invoke()
        cancelTimer()
        scheduleHideAnimations(0)
    }

    /**
     * Re-measures the panel at parent.width to get the slide distance. It then moves the panel
     * back past its edge on an accelerating curve while the overlay fades out. endAction runs from
     * a delayed post after closeAnimationDuration, not from an animation listener.
     */
    internal fun animateOut(endAction: () -> Unit) {
        // measure() returns nothing; the let block only reads measuredHeight after the measure has
        // run.
        val height = view.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        ).let { view.measuredHeight }

        view.animate()
            ?.translationY(if (origin == Origin.TOP) -height.toFloat() else height.toFloat())
            ?.setDuration(closeAnimationDuration)
            ?.setInterpolator(AccelerateInterpolator())
            ?.start()

        overlay?.animate()?.alpha(0F)?.setDuration(closeAnimationDuration)?.start()

        parent.postDelayed({
            endAction()
        }, closeAnimationDuration)
    }

    internal fun removeFromParent() {
        parent.removeView(wrapper)
    }

    /**
     * A negative offset schedules nothing. Observable.timer emits off the main thread, so the
     * result is moved to the main thread before any view is touched.
     */
    private fun scheduleHideAnimations(offset: Long) {
        if (offset >= 0) {
            timerAnimation = Observable.timer(offset, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // When the slide-out finishes, the wrapper is detached and the timer reference
                    // is cleared.
                    animateOut {
                        removeFromParent()
                        cancelTimer()
                    }
                }
        }
    }

    internal fun cancelTimer() {
        timerAnimation?.dispose()
        timerAnimation = null
    }

    companion object {
        /**
         * The default is negative, so the panel never hides on its own.
         */
        private const val SHOW_DURATION_MS = -1L

        /**
         * Builds the panel without attaching it; call show() on the result to display it.
         */
        fun create(@LayoutRes layout: Int,
                   parent: ViewGroup,
                   origin: Origin,
                   overlay: Boolean = false,
                   duration: Long = SHOW_DURATION_MS,
                   openAnimationDuration: Long = DEFAULT_ANIM_TIME,
                   closeAnimationDuration: Long = DEFAULT_ANIM_TIME): SlidingPanel {
            return SlidingPanel(layout,
                parent,
                origin,
                overlay,
                duration,
                openAnimationDuration,
                closeAnimationDuration)
        }

        /**
         * Builds the panel and shows it at once, then returns it so the caller can set onHide or
         * call hide().
         */
        fun show(@LayoutRes layout: Int,
                 parent: ViewGroup,
                 origin: Origin,
                 overlay: Boolean = false,
                 duration: Long = SHOW_DURATION_MS,
                 openAnimationDuration: Long = DEFAULT_ANIM_TIME,
                 closeAnimationDuration: Long = DEFAULT_ANIM_TIME): SlidingPanel {
            return SlidingPanel(layout,
                parent,
                origin,
                overlay,
                duration,
                openAnimationDuration,
                closeAnimationDuration)
                .show()
        }
    }
}
