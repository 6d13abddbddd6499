/*
 * Describes one property animation of a view: its target value, an optional start value and
 * optional start and end callbacks.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View

data class ViewAnimation(
    val view: View,
    val animatedProperty: AnimatedProperty,
    val to: Float,
    val from: Float? = null,
    val onStart: (() -> Unit)? = null,
    val onEnd: (() -> Unit)? = null)
