package com.getkeepsafe.unlisted.domain.navigation

/*
 * Represents the result of a screen that finished.
 */
class ScreenResult(val screen: Screen, val success: Boolean, val data: ScreenResultData?)
