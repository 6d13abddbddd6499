/*
 * Chainable holder for an optional duration, delay and custom Animation for a transition; each
 * setter returns the same instance, and a value that is never set stays null.
 */
package com.getkeepsafe.unlisted.ui

class TransitionSettings {

    var duration: Long? = null
        private set

    var delay: Long? = null
        private set

    var animation: Animation? = null
        private set

    fun setDuration(duration: Long): TransitionSettings {
        this.duration = duration
        return this
    }

    fun setDelay(delay: Long): TransitionSettings {
        this.delay = delay
        return this
    }

    fun setCustomAnimation(animation: Animation): TransitionSettings {
        this.animation = animation
        return this
    }

}
