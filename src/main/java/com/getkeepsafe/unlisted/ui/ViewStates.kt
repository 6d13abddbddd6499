package com.getkeepsafe.unlisted.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.Button

class ViewStates {
    private var transitionFinishedListener: ((stateFrom: Int, stateTo: Int) -> Unit)? = null
    private var transitionListener: ((stateFrom: Int, stateTo: Int) -> Unit)? = null

    private val states = arrayListOf<ViewState>()
    private val transitionViews = hashSetOf<View>()
    private var current: ViewState? = null
    private val transitionSettings = hashMapOf<Int, TransitionSettings>()
    private var inTransition = false
    private val transitionQueue = arrayListOf<Int>()

    fun create(stateId: Int): ViewState {
        val state = ViewState(stateId)
        states.add(state)
        return state
    }

    fun setTransitionListener(listener: (stateFrom: Int, stateTo: Int) -> Unit) {
        transitionListener = listener
    }

    fun setTransitionFinishedListener(listener: (stateFrom: Int, stateTo: Int) -> Unit) {
        transitionFinishedListener = listener
    }

    val currentStateId
        get() = current?.id

    fun getState(stateId: Int) = states.firstOrNull { it.id == stateId }

    fun forTransition(from: Int, to: Int): TransitionSettings {
        // Packs the pair into one key, e.g. from 2 to 5 gives 5002; ids of 1000 or more, or
        // negative, can collide.
        val hash = from + to * 1000
        return transitionSettings.getOrPut(hash) {
            TransitionSettings()
        }
    }

    /**
     * Transition to the given state
     * @param stateId Id of the state to transition to
     * @param animate Set to false to disable animations for this transition
     */
    @Synchronized
    fun goto(stateId: Int, animate: Boolean = true) {
        // Mid-transition the current state is still the one being left, so a request to return to
        // it is queued below rather than dropped.
        if (stateId == current?.id && !inTransition) {
            return
        }

        // Requests made mid-transition are replayed in order by onTransitionFinish, one per
        // finished transition.
        if (inTransition) {
            // Queue the transition after the current transition completes
            transitionQueue.add(stateId)
            return
        }

        // An unknown id is ignored before the transition is marked, so later gotos still run.
        val state = getState(stateId) ?: return
        inTransition = true
        // -1 marks "no current state", so settings registered with forTransition(-1, to) apply to
        // the first goto.
        val fromId = current?.id ?: -1

        // Must use the same key formula as forTransition, or configured settings are never found.
        val settings = transitionSettings[fromId + stateId * 1000]
        var delay = settings?.delay ?: 0L
        val duration = settings?.duration ?: DEFAULT_ANIM_TIME
        var totalDuration = duration + delay
        state.onStartTransitionTo?.invoke()

        // No current state, apply target state directly
        if (current == null) {
            // On the first goto every view of every state is hidden, so only the target state's
            // views end up shown.
            states.forEach { otherState ->
                otherState.items.forEach { item ->
                    item.view.visibility = View.INVISIBLE
                }
            }

            state.items.forEach { item ->
                applyState(item.view, item)
            }
        } else {
            val animation = settings?.animation

            transitionViews.clear()
            transitionViews.addAll(current!!.items.map { it.view })
            transitionViews.addAll(state.items.map { it.view })

            if (animation != null) {
                animation.prepare()
                val animationViews = animation.getAllViews()
                // Finish is delayed until the longer of the plain duration and the custom
                // animation has passed.
                totalDuration = Math.max(duration, animation.totalDuration)
                // Views driven by the custom animation are left out of the per-view fades below so
                // the two do not fight.
                transitionViews.removeAll(animationViews)
                animation.start {
                    // Apply the state of the views included in the view animation
                    state.items.forEach { item ->
                        if (animationViews.contains(item.view)) {
                            applyState(item.view, item)
                        }
                    }
                }
            }

            // Apply the ending state of all views not affected by the animation directly
            transitionViews.forEach { view ->
                val currentViewState = current!!.items.firstOrNull { it.view == view }
                val targetViewState = state.items.firstOrNull { it.view == view }
                // A view missing from a state counts as INVISIBLE, so views only in one state fade
                // in or out.
                val currentVis = currentViewState?.visibility ?: View.INVISIBLE
                val targetVis = targetViewState?.visibility ?: View.INVISIBLE

                if (!animate || currentVis == targetVis) {
                    if (!animate) {
                        // Stops a running fade and undoes an earlier fade out, which leaves a
                        // non-clickable view at alpha 0.
                        view.animate().cancel()
                        view.alpha = 1f
                    }
                    view.visibility = targetVis
                } else {
                    if (targetVis == View.VISIBLE) {
                        view.visibility = targetVis
                        // Starts fully transparent so the fade in is visible even if the view was
                        // left at alpha 0 earlier.
                        view.alpha = 0f
                        view.animate()
                            .alpha(1f)
                            .setDuration(duration)
                            .setStartDelay(delay)
                            .setListener(object: AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator?) {

                                }
                            })
                            .start()
                    } else {

                        view.animate()
                            .alpha(0f)
                            .setDuration(duration)
                            .setStartDelay(delay)
                            .setListener(object: AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator?) {
                                    // If this view was a button and/or is clickable we want it to go away completely
                                    if (view is Button || view.isClickable) {
                                        // Views faded out otherwise stay VISIBLE at alpha 0 and
                                        // still take up layout space.
                                        view.visibility = View.GONE
                                    }
                                }
                            })
                            .start()
                    }
                }

                // Target view could be null if this view is only in the current state and not the target state,
                // don't apply enabled state in that case.
                if (targetViewState != null) {
                    view.isEnabled = targetViewState.enabled
                }

                val properties = hashSetOf<AnimatedProperty>()
                if (currentViewState != null) properties.addAll(currentViewState.animatedProperties.keys)
                if (targetViewState != null) properties.addAll(targetViewState.animatedProperties.keys)
                properties.forEach {
                    // A property set in only one state falls back to its default value on the
                    // other side.
                    val currentValue = currentViewState?.animatedProperties?.get(it) ?: it.defaultValue
                    val newValue = targetViewState?.animatedProperties?.get(it) ?: it.defaultValue
                    if (animate && currentValue != newValue) {
                        view.animateProperty(it, newValue, duration, delay)
                    } else {
                        view.setPropertyValue(it, newValue)
                    }
                }
            }
        }

        transitionListener?.invoke(fromId, stateId)

        // The target state will be applied directly, we don't know the finished state of the animation.
        // Use a delay equal to the configured animation duration. A state without views has
        // nothing to wait for and finishes at once.
        state.items.firstOrNull()?.view?.postDelayed({
            onTransitionFinish(fromId, stateId, current, state)
        }, totalDuration) ?: onTransitionFinish(fromId, stateId, current, state)
    }

    private fun onTransitionFinish(stateFrom: Int, stateTo: Int, prev: ViewState?, next: ViewState) {
        transitionFinishedListener?.invoke(stateFrom, stateTo)

        // Cleared before replaying the queue, otherwise the queued goto would be queued again.
        inTransition = false
        current = next
        next.onEndTransitionTo?.invoke()

        // If there's any additional transitions that went queued during the transition
        if (transitionQueue.isNotEmpty()) {
            val transition = transitionQueue[0]
            // Removes by value, which drops the first matching id, here the head of the queue.
            transitionQueue.remove(transition)
            // Queued transitions always animate, whatever animate flag was passed originally.
            goto(transition)
        }
    }

    private fun applyState(view: View, state: ViewStateItem) {
        view.visibility = state.visibility
        view.isEnabled = state.enabled

        state.animatedProperties.keys.forEach {
            // The 0f fallback only applies if a key has no value, which setProperty never
            // produces.
            view.setPropertyValue(it, state.animatedProperties[it] ?: 0f)
        }
    }
}
