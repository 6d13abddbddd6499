package com.getkeepsafe.unlisted.ui

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import com.getkeepsafe.unlisted.util.fadeIn
import com.getkeepsafe.unlisted.util.fadeOutThenGone
import com.getkeepsafe.unlisted.util.slideInLeft
import com.getkeepsafe.unlisted.util.slideInRight
import com.getkeepsafe.unlisted.util.slideOutLeftThenGone
import com.getkeepsafe.unlisted.util.slideOutRightThenGone

/**
 * The list of valid view transitions.
 */
private enum class ViewTransitionType {
  FADE_IN,
  FADE_OUT,

  SLIDE_IN_LEFT,
  SLIDE_IN_RIGHT,

  SLIDE_OUT_LEFT,
  SLIDE_OUT_RIGHT
}

/**
 * Represents a view transition, consisting of a ViewTransitionType and the view to act on.
 */
private data class ViewTransition(val view: View, val type: ViewTransitionType)

/**
 * Provides animated transition capabilities in a layout based on view additions/removals.
 */
class LayoutTransition(private val layout: ViewGroup) {
  companion object {
    /**
     * Transition types that bring a view into view; only these count toward the ending height.
     */
    private val INCOMING = arrayOf(ViewTransitionType.FADE_IN,
        ViewTransitionType.SLIDE_IN_LEFT,
        ViewTransitionType.SLIDE_IN_RIGHT)
  }

  private var onTransitionEnd: () -> Unit = {}
  private var duration: Long = DEFAULT_ANIM_TIME;

  private val viewTransitions = ArrayList<ViewTransition>()

  /**
   * Sets the animation duration of the entire layout transition.
   */
  fun setDuration(duration: Long): LayoutTransition {
    this.duration = duration
    return this
  }

  /**
   * Performs an action at the end of the transition.
   */
  fun onTransitionEnd(onTransitionEnd: () -> Unit): LayoutTransition {
    this.onTransitionEnd = onTransitionEnd
    return this
  }

  /**
   * Adds a "fade in" transition for a view.
   */
  fun fadeIn(view: View): LayoutTransition {
    // Replaces any earlier transition queued for the same view, as the other adders do.
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.FADE_IN)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Adds a "fade out" transition for a view.
   */
  fun fadeOut(view: View): LayoutTransition {
    // Replaces any earlier transition queued for the same view, so each view keeps only the most
    // recent one.
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.FADE_OUT)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Adds a "slide in from the right" transition for a view.
   */
  fun slideInRight(view: View): LayoutTransition {
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.SLIDE_IN_RIGHT)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Adds a "slide in from the left" transition for a view.
   */
  fun slideInLeft(view: View): LayoutTransition {
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.SLIDE_IN_LEFT)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Adds a "slide out to the right" transition for a view.
   */
  fun slideOutRight(view: View): LayoutTransition {
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.SLIDE_OUT_RIGHT)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Adds a "slide out to the left" transition for a view.
   */
  fun slideOutLeft(view: View): LayoutTransition {
    viewTransitions.removeAll { it.view == view }
    val viewTransition = ViewTransition(view, ViewTransitionType.SLIDE_OUT_LEFT)
    viewTransitions.add(viewTransition)
    return this
  }

  /**
   * Start the accumulated transitions.
   */
  fun start() {
    // Measures the layout at its current width with unbounded height, so the starting height is
    // the full content height rather than any clipped or fixed height.
    layout.measure(
      View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    var startingHeight = layout.measuredHeight
    var endingHeight = 0

    viewTransitions
      .forEach {
        // Only incoming views that are already children of the layout count toward the target
        // height; outgoing views are about to be hidden, and views outside the layout do not
        // affect it.
        if (layout.indexOfChild(it.view) >= 0 && it.type in INCOMING) {
          it.view.measure(
            View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
          val measured = it.view.measuredHeight
          // The target height is the tallest incoming view, not their sum. With no incoming views
          // it stays 0.
          if (measured > endingHeight) {
            endingHeight = measured
          }
        }
      }

    // When shrinking, views animate first and the layout collapses after them; when growing, the
    // layout expands first so incoming views have room.
    if (startingHeight > endingHeight) {
      runViewTransitionAnimations()
      layout.postDelayed({
        runLayoutHeightAnimation(startingHeight, endingHeight)
        // With the default 300 ms, the second phase starts at 100 ms and the end callback runs at
        // 250 ms, while each phase itself lasts 150 ms.
        layout.postDelayed({ onTransitionEnd() }, duration / 2)
      }, duration / 3)
    } else {
      runLayoutHeightAnimation(startingHeight, endingHeight)
      layout.postDelayed({
        runViewTransitionAnimations()
        layout.postDelayed({ onTransitionEnd() }, duration / 2)
      }, duration / 3)
    }
  }

  internal fun runViewTransitionAnimations() {
    viewTransitions.forEach {
      when (it.type) {
        ViewTransitionType.FADE_IN -> it.view.fadeIn(duration / 2)
        ViewTransitionType.FADE_OUT -> it.view.fadeOutThenGone(duration / 2)

        ViewTransitionType.SLIDE_OUT_LEFT -> it.view.slideOutLeftThenGone(duration / 2)
        ViewTransitionType.SLIDE_OUT_RIGHT -> it.view.slideOutRightThenGone(duration / 2)

        ViewTransitionType.SLIDE_IN_LEFT -> it.view.slideInLeft(duration / 2)
        ViewTransitionType.SLIDE_IN_RIGHT -> it.view.slideInRight(duration / 2)
      }
    }
  }

  internal fun runLayoutHeightAnimation(fromHeight: Int, toHeight: Int) {
    var animation = object : Animation() {
      override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // At the end the height goes back to WRAP_CONTENT, so later content changes still resize
        // the layout instead of staying at the animated pixel height.
        if (interpolatedTime >= 1f) {
          layout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
          layout.layoutParams.height = (fromHeight + ((toHeight - fromHeight) * interpolatedTime)).toInt()
        }
        layout.requestLayout();
      }

      // Returning true signals that the animation changes the view's bounds, not just its drawing.
      override fun willChangeBounds(): Boolean {
        return true
      }
    }

    // Pins the layout to the starting height before the animation begins, so the first frame does
    // not jump to the wrapped height.
    layout.layoutParams.height = fromHeight
    layout.requestLayout()
    animation.duration = duration / 2
    animation.interpolator = AccelerateDecelerateInterpolator()
    layout.startAnimation(animation)
  }
}
