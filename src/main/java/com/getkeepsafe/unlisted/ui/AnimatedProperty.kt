/*
 * Lists the view properties an animation can change, each with its resting value.
 */
package com.getkeepsafe.unlisted.ui

enum class AnimatedProperty(val defaultValue: Float) {
  TRANSITION_X(0f),
  TRANSITION_Y(0f),
  ALPHA(1f),
}
