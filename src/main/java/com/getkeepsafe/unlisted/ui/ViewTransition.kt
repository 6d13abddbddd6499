package com.getkeepsafe.unlisted.ui

import android.view.View

/**
 * Pairs a view with the kind of transition to run on it.
 */
private data class ViewTransition(
    val view: View,
    val type: ViewTransitionType
)
