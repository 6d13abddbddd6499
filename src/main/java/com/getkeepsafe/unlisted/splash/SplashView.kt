/*
 * View contract letting the splash presenter request a theme color.
 */
package com.getkeepsafe.unlisted.splash

import com.getkeepsafe.unlisted.base.BaseView

interface SplashView : BaseView {
    fun applyTheme(color: String)
}
