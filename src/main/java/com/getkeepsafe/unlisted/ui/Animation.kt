/*
 * Schedules view property animations as timed steps on one timeline. Top-level steps come from
 * onStart or after, andThen chains children onto a step, and the init step holds values that are
 * set instantly. prepare flattens every step so each child begins when its parent ends. start then
 * applies the init values, launches each animation with its step's delay and duration, and posts
 * end callbacks on the views.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View

class Animation {
  private val animationSteps = arrayListOf<AnimationStep>()

  // Built by resolving animationSteps and any child steps
  private val finalAnimationSteps = arrayListOf<AnimationStep>()
  /**
   * Latest step end time in milliseconds, or 0 before prepare has run.
   */
  val totalDuration: Long
    get() = finalAnimationSteps.maxByOrNull { it.start + it.duration }?.let { it.start + it.duration } ?: 0

  private val initStep = AnimationStep()

  fun init(): AnimationStep {
    return initStep
  }
  
  fun onStart(): AnimationStep {
    val step = AnimationStep()
    animationSteps.add(step)
    return step
  }

  fun after(time: Long): AnimationStep {
    val step = AnimationStep().apply {
      start = time
    }
    animationSteps.add(step)
    return step
  }

  fun getAllViews(): Set<View> {
    val views = mutableSetOf<View>()
    animationSteps.forEach {
      views.addAll(it.getAllViews())
    }
    return views
  }

  fun prepare() {
    finalAnimationSteps.clear()
    animationSteps.forEach {
      finalAnimationSteps.add(it)
      resolveChildSteps(it, finalAnimationSteps)
    }
  }

  fun start(onEnd: (() -> Unit)?) {
    // Steps resolve only on the first start; call prepare again after adding steps or changing
    // durations.
    if (finalAnimationSteps.isEmpty()) prepare()

    initStep.viewAnimations.forEach { viewAnim ->
      viewAnim.view.setPropertyValue(viewAnim.animatedProperty, viewAnim.to)
    }

    if (onEnd != null) {
      val lastStep = finalAnimationSteps.maxByOrNull { it.start + it.duration }

      if (lastStep != null) {
        val view = lastStep.viewAnimations.first().view
        view.postDelayed({
          onEnd()
        }, lastStep.start + lastStep.duration)
      }
    }

    // Every onStart callback runs immediately, before its view is forced visible, rather than
    // after the step's delay.
    finalAnimationSteps.forEach { step ->
      step.viewAnimations.forEach { viewAnim ->
        viewAnim.onStart?.let { it() }

        viewAnim.view.visibility = View.VISIBLE

        if (viewAnim.from != null) {
          viewAnim.view.setPropertyValue(viewAnim.animatedProperty, viewAnim.from!!)
        }

        viewAnim.view.animateProperty(viewAnim.animatedProperty, viewAnim.to, step.duration, step.start)

        if (viewAnim.onEnd != null) {
          viewAnim.view.postDelayed({
            viewAnim.onEnd!!()
          }, step.start + step.duration)
        }
      }
    }
  }

  private fun resolveChildSteps(parent: AnimationStep, list: ArrayList<AnimationStep>) {
    // Example: a step after(100).forDuration(200) gives its first andThen child start 300; that
    // child, at the default 300 ms, pushes its own child to 600.
    parent.children.forEach { child ->
      child.start = parent.start + parent.duration
      list.add(child)
      resolveChildSteps(child, list)
    }
  }
}
