/*
 * Describes one stage of an animation: a start time, a duration and the property changes applied
 * to views during it. Every builder method returns a step so calls can be chained, but andThen
 * returns a new child, so calls after it configure that child rather than this step.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View
import android.widget.Button

class AnimationStep {
  var start: Long = 0
  var duration: Long = DEFAULT_ANIM_TIME

  val viewAnimations = arrayListOf<ViewAnimation>()
  val children = arrayListOf<AnimationStep>()

  fun forDuration(duration: Long): AnimationStep {
    this.duration = duration
    return this
  }

  fun translateX(view: View, to: Float, from: Float? = null): AnimationStep {
    viewAnimations.add(ViewAnimation(view, AnimatedProperty.TRANSITION_X, to, from))
    return this
  }

  fun translateY(view: View, to: Float, from: Float? = null): AnimationStep {
    viewAnimations.add(ViewAnimation(view, AnimatedProperty.TRANSITION_Y, to, from))
    return this
  }

  fun alpha(view: View, to: Float, from: Float? = null): AnimationStep {
    viewAnimations.add(ViewAnimation(view, AnimatedProperty.ALPHA, to, from))
    return this
  }

  fun fadeIn(view: View): AnimationStep {
    // Hidden views are made visible at alpha 0 first so they fade up from transparent; an already
    // visible view fades from its current alpha.
    viewAnimations.add(ViewAnimation(view, AnimatedProperty.ALPHA, 1f, onStart = {
      if (view.visibility != View.VISIBLE) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
      }
    }))
    return this
  }

  fun fadeOut(view: View): AnimationStep {
    viewAnimations.add(ViewAnimation(view, AnimatedProperty.ALPHA, 0f, onEnd = {
      if (view is Button || view.isClickable) {
        // Clickable views, buttons included, are removed from layout; others keep their space
        // while hidden.
        view.visibility = View.GONE
      } else {
        view.visibility = View.INVISIBLE
      }
    }))
    return this
  }

  fun andThen(): AnimationStep {
    val newStep = AnimationStep()
    children.add(newStep)
    return newStep
  }

  fun getAllViews(): Set<View> {
    val views = mutableSetOf<View>()
    viewAnimations.forEach {
      views.add(it.view)
    }
    children.forEach {
      views.addAll(it.getAllViews())
    }
    return views
  }
}
