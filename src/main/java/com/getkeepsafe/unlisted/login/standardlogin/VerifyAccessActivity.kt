/*
 * Screen where the user enters an access code to log in, optionally prefilled from a "code" query
 * parameter on the launching intent's data URI. The activity builds a VerifyAccessPresenter,
 * registers itself as its view, and forwards login and resend clicks to it. The presenter calls
 * back through the VerifyAccessView methods to toggle buttons, spinners and errors. Login stays
 * disabled while the field holds fewer than four characters.
 */
package com.getkeepsafe.unlisted.login.standardlogin

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import com.getkeepsafe.unlisted.base.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.unlistedmobile.unlisted.R

class VerifyAccessActivity : BaseActivity(), VerifyAccessView {

    private lateinit var presenter: VerifyAccessPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_access_code)

        presenter = VerifyAccessPresenter(app.userProvider, navigator)
        registerPresenter(presenter, this)

        // Login starts disabled because the field starts empty; the watcher registered next is
        // what re-enables it.
        findViewById<Button>(R.id.access_code_button_login).isEnabled = false

        findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code)
                .addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Re-reads the field and applies the four-character minimum on every edit: with three
            // characters login stays disabled, and a fourth enables it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<Button>(R.id.access_code_button_login).isEnabled =
                        (findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code)
                                .text ?: "").length >= 4
            }
        })

        // A missing URI, missing parameter or blank value leaves the field untouched.
        val code = intent?.data?.getQueryParameter("code")
        if (code?.isNotBlank() == true) {
            // Clear and append run after the watcher is registered, so a prefilled code of four or
            // more characters enables login.
            findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code).text?.clear()
            findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code).text?.append(code)
        }

        findViewById<Button>(R.id.access_code_button_login).setOnClickListener {
            presenter.onVerifyClick(findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code).text.toString())
        }
        findViewById<Button>(R.id.access_code_button_resend).setOnClickListener {
            presenter.onResendClick()
        }
        findViewById<ImageButton>(R.id.access_code_button_back).setOnClickListener {
            finish()
        }
    }

    /**
     * The message is set on the TextInputLayout that wraps the field, and nothing in this class
     * clears it again.
     */
    override fun showIncorrectCodeError() {
        findViewById<TextInputLayout>(R.id.access_code_textinput_access_code)
                .error = getString(R.string.access_code_error_wrong_access_code)
    }

    /**
     * Both buttons are disabled so a resend or a second login can't start while this login runs.
     */
    override fun showLoginProgressIndicator() {
        findViewById<Button>(R.id.access_code_button_login).isEnabled = false
        findViewById<Button>(R.id.access_code_button_resend).isEnabled = false
        findViewById<ProgressBar>(R.id.access_code_progress_login).visibility = View.VISIBLE
    }

    /**
     * Unlike hideResendProgressIndicator, this re-enables login without rechecking the field's
     * length.
     */
    override fun hideLoginProgressIndicator() {
        findViewById<Button>(R.id.access_code_button_login).isEnabled = true
        findViewById<Button>(R.id.access_code_button_resend).isEnabled = true
        findViewById<ProgressBar>(R.id.access_code_progress_login).visibility = View.INVISIBLE
    }

    /**
     * Uses a separate spinner from login but locks the same two buttons.
     */
    override fun showResendProgressIndicator() {
        findViewById<Button>(R.id.access_code_button_login).isEnabled = false
        findViewById<Button>(R.id.access_code_button_resend).isEnabled = false
        findViewById<ProgressBar>(R.id.access_code_progress_resend).visibility = View.VISIBLE
    }

    override fun hideResendProgressIndicator() {
        // Login keeps the watcher's rule: enabled only with at least four characters.
        findViewById<Button>(R.id.access_code_button_login).isEnabled =
                (findViewById<TextInputEditText>(R.id.access_code_edit_text_access_code).text ?: "").length >= 4
        findViewById<Button>(R.id.access_code_button_resend).isEnabled = true
        findViewById<ProgressBar>(R.id.access_code_progress_resend).visibility = View.INVISIBLE
    }

    override fun showResendCodeError() {
        showSnackbar(R.string.access_code_resend_error)
    }
}
