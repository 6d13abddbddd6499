/*
 * Splash screen that builds its presenter from app-level providers and, when asked, stores the
 * AppTheme matching a color string in theme settings.
 */
package com.getkeepsafe.unlisted.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.base.theme.AppTheme

class SplashActivity : BaseActivity(), SplashView {

    companion object {
        fun intent(context: Context) = Intent(context, SplashActivity::class.java)
    }

    private lateinit var presenter: SplashPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new presenter is built on each onCreate and registered with this activity as its view.
        presenter = SplashPresenter(navigator, app.userProvider, app.linesProvider, app.syncRepository, app.switchboardProvider).also { registerPresenter(it, this) }
    }

    override fun applyTheme(color: String) {
        app.themeSettings.theme = AppTheme.fromColor(color)
    }

}
