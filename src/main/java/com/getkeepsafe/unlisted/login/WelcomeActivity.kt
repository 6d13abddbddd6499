package com.getkeepsafe.unlisted.login

import android.os.Bundle
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.ui.Onboarding
import com.unlistedmobile.unlisted.R

/**
 * The start screen when logged out: "Get started" creates an account, "Log in" asks for the
 * e-mail address of an existing one. The screen stays open below either, so back returns here.
 */
class WelcomeActivity : BaseActivity() {

    /**
     * Built before onCreate. The lambdas only read navigator when a button is clicked, by which
     * time onCreate has run.
     */
    private val onboarding = Onboarding(
            listOf(Onboarding.Page(R.color.colorPrimary, R.drawable.unlisted_avatar,
                    R.string.welcome_title, R.string.welcome_text)),
            { navigator.navigateTo(Screen.LOGIN_CREATE_ACCOUNT) },
            { navigator.navigateTo(Screen.LOGIN_ENTER_EMAIL) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Onboarding sets the content view (activity_onboarding) and wires its two buttons.
        onboarding.show(this)

        app.analytics.track(AnalyticsEvents.VIEW_WELCOME)
    }

    override fun onDestroy() {
        // Disposed before the activity goes, so nothing onboarding holds outlives it.
        onboarding.dispose()
        super.onDestroy()
    }
}
