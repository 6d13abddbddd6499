/*
 * Runs the sign-up screen, where the user enters an email to create an account. Each edit and
 * submit is passed to CreateAccountPresenter. The presenter answers through the CreateAccountView
 * methods below: it toggles loading, shows field errors or a snackbar, enables the create button,
 * or sends the user to the splash screen. The presenter has to exist before the listeners fire, so
 * it is built first in onCreate.
 */
package com.getkeepsafe.unlisted.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.login.standardlogin.EnterEmailActivity
import com.getkeepsafe.unlisted.splash.SplashActivity
import com.getkeepsafe.unlisted.util.addSimpleTextChangedListener
import com.unlistedmobile.unlisted.R
import kotlinx.android.synthetic.main.activity_create_account.*

class CreateAccountActivity : BaseActivity(), CreateAccountView {

    private lateinit var presenter: CreateAccountPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_account)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        presenter = CreateAccountPresenter(app.userProvider, app.analytics)
        registerPresenter(presenter, this)

        create_account_button_create_account.setOnClickListener {
            presenter.onCreateAccountClicked(create_account_textview_email.text.toString())
        }
        // Finishing means that backing out of the login screen does not return here.
        create_account_button_login.setOnClickListener {
            startActivity(Intent(this@CreateAccountActivity, EnterEmailActivity::class.java))
            finish()
        }
        create_account_textview_email.addSimpleTextChangedListener {
            presenter.onEmailChanged(create_account_textview_email.text.toString())
        }
        // Any editor action submits the same as the button, and returning true consumes it.
        create_account_textview_email.setOnEditorActionListener { _, _, _ ->
            presenter.onCreateAccountClicked(create_account_textview_email.text.toString())
            true
        }

        // Tracked on every onCreate, so a recreated activity logs the view again.
        app.analytics.track(AnalyticsEvents.VIEW_WELCOME_NEW_USER)
    }

    // Finishing removes this screen from the back stack once the account flow hands off.
    override fun redirectToSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    override fun showLoadingIndicator() {
        // Both buttons are disabled so that no second request or navigation can start while one is
        // pending.
        create_account_button_create_account.isEnabled = false
        create_account_button_login.isEnabled = false
        create_account_progress.visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        // This enables the create button unconditionally, overriding any earlier
        // setNextButtonEnabled(false).
        create_account_button_create_account.isEnabled = true
        create_account_button_login.isEnabled = true
        // INVISIBLE keeps the space of the progress view, so the layout does not shift.
        create_account_progress.visibility = View.INVISIBLE
    }

    override fun showError(error: String) {
        showSnackbar(error)
    }

    override fun showAccountExistsError() {
        create_account_textinput_email.error = getString(R.string.create_account_account_exists)
    }

    override fun showInvalidEmailError() {
        create_account_textinput_email.error = getString(R.string.create_account_invalid_email)
    }

    override fun hideErrors() {
        // Clearing with null removes whichever of the two field errors is showing.
        create_account_textinput_email.error = null
    }

    override fun setNextButtonEnabled(isEnabled: Boolean) {
        create_account_button_create_account.isEnabled = isEnabled
    }
}
