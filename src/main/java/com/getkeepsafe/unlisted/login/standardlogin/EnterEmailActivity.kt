/*
 * Sign-in step for an existing account. The trimmed address is checked against the e-mail pattern
 * on the device; only a valid address is sent to UserProvider.requestAccessCode, which runs in the
 * background. Success opens the access-code screen. Failure logs the error and shows a snackbar.
 * The request's subscription is held until onDestroy, which disposes it.
 */
package com.getkeepsafe.unlisted.login.standardlogin

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.util.addSimpleTextChangedListener
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.unlistedmobile.unlisted.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_enter_email.*
import timber.log.Timber

/**
 * Asks for the account's e-mail address and has an access code sent to it; the access-code screen
 * follows. This screen stays open below it, so back returns here to correct the address.
 */
class EnterEmailActivity : BaseActivity() {

    /**
     * Disposed in onDestroy, so a request still running at that point never calls back into views
     * that are gone.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enter_email)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        enter_email_button_next.setOnClickListener { requestAccessCode() }
        // The button is on only while some text is entered; any edit clears the error.
        enter_email_edit_email.addSimpleTextChangedListener {
            enter_email_textinput_email.error = null
            enter_email_button_next.isEnabled = enter_email_edit_email.text.toString().isNotBlank()
        }
        // Any editor action, not only "done", sends the request; returning true marks the action
        // handled.
        enter_email_edit_email.setOnEditorActionListener { _, _, _ ->
            requestAccessCode()
            true
        }

        app.analytics.track(AnalyticsEvents.ENTER_EMAIL)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun requestAccessCode() {
        val email = enter_email_edit_email.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            enter_email_textinput_email.error = getString(R.string.create_account_invalid_email)
            return
        }

        // Turning off the button and the field while the request runs stops a second request from
        // starting.
        setLoading(true)
        disposables.add(app.userProvider.requestAccessCode(email).subscribeInBackground({
            setLoading(false)
            navigator.navigateTo(Screen.LOGIN_ENTER_ACCESS_CODE)
        }, {
            Timber.e(it, "Requesting an access code failed")
            setLoading(false)
            showSnackbar(R.string.enter_email_error)
        }))
    }

    private fun setLoading(loading: Boolean) {
        enter_email_button_next.isEnabled = !loading
        enter_email_edit_email.isEnabled = !loading
        // INVISIBLE, not GONE, so the progress indicator keeps its space and the layout doesn't
        // shift.
        enter_email_progress.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }
}
