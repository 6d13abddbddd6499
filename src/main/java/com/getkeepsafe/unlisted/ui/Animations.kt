/*
 * Bridges AnimatedProperty to Android views: one extension sets a property instantly, the other
 * animates it through the view's ViewPropertyAnimator with a duration and start delay.
 */
package com.getkeepsafe.unlisted.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

fun View.setPropertyValue(property: AnimatedProperty, value: Float) {
  when (property) {
    AnimatedProperty.ALPHA -> alpha = value
    AnimatedProperty.TRANSITION_X -> translationX = value
    AnimatedProperty.TRANSITION_Y -> translationY = value
  }
}

/**
 * Both duration and startDelay are in milliseconds; startDelay lets Animation offset each step on
 * its timeline.
 */
fun View.animateProperty(
  property: AnimatedProperty,
  value: Float,
  duration: Long = DEFAULT_ANIM_TIME,
  startDelay: Long = 0
) {
  when (property) {
    AnimatedProperty.ALPHA -> {
      // Each branch sets a no-op listener, replacing any listener an earlier animate() call left
      // on this view's reused animator.
      animate()
        .alpha(value)
        .setDuration(duration)
        .setStartDelay(startDelay)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            // No op.
          }
        })
        .start()
    }
    AnimatedProperty.TRANSITION_X -> {
      animate()
        .translationX(value)
        .setDuration(duration)
        .setStartDelay(startDelay)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            // No op.
          }
        })
        .start()
    }
    AnimatedProperty.TRANSITION_Y -> {
      animate()
        .translationY(value)
        .setDuration(duration)
        .setStartDelay(startDelay)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            // No op.
          }
        })
        .start()
    }
  }
}

/**
 * Default duration in milliseconds for steps and for animateProperty.
 */
const val DEFAULT_ANIM_TIME = 300L
