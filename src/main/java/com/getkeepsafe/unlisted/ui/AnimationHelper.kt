/*
 * Provides a factory that creates a LayoutTransition for a given ViewGroup.
 */
package com.getkeepsafe.unlisted.ui

import android.view.ViewGroup

object AnimationHelper {
  fun layoutTransition(layout: ViewGroup) = LayoutTransition(layout)
}
