package com.getkeepsafe.unlisted.ui

internal enum class ViewTransitionType {
    /**
     * Slide names give the edge a view moves toward or from.
     */
    FADE_IN, FADE_OUT, SLIDE_IN_RIGHT, SLIDE_IN_LEFT, SLIDE_OUT_RIGHT, SLIDE_OUT_LEFT
}
