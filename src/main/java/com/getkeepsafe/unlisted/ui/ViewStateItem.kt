/*
 * Records the visibility, enabled flag and animated property values that one view should take in a
 * state.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View

class ViewStateItem(
    val view: View
) {
    val animatedProperties: Map<AnimatedProperty, Float> get() = properties

    var visibility = View.VISIBLE
    var enabled = true

    private val properties = hashMapOf<AnimatedProperty, Float>()

    fun setProperty(property: AnimatedProperty, value: Float) {
        properties[property] = value
    }

    /**
     * Shares the view but fills a new property map, so later setProperty calls on either item
     * leave the other unchanged.
     */
    fun copy(): ViewStateItem {
        val copy = ViewStateItem(view).also {
            it.visibility = visibility
            it.enabled = enabled
        }

        animatedProperties.keys.forEach {
            copy.setProperty(it, properties.getValue(it))
        }

        return copy
    }
}
