package com.getkeepsafe.unlisted.settings.forwarding

import android.os.Bundle
import android.widget.Button

import com.getkeepsafe.unlisted.base.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import com.unlistedmobile.unlisted.R

/**
 * Opened from the settings screen's "forward to another number": a number and its description are
 * added to the account's forwarding numbers.
 */
class AddForwardingNumberActivity : BaseActivity(), AddForwardingNumberView {

    private lateinit var presenter: AddForwardingNumberPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_forwarding_number)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        presenter = AddForwardingNumberPresenter(app.linesRepository, navigator)
        registerPresenter(presenter, this)

        findViewById<Button>(R.id.add_forwarding_number_button_save).setOnClickListener {
            // An empty field gives "" rather than null. Trimming and the blank check are left to
            // the presenter.
            presenter.onSaveClick(
                    findViewById<TextInputEditText>(R.id.add_forwarding_number_edit_number).text?.toString() ?: "",
                    findViewById<TextInputEditText>(R.id.add_forwarding_number_edit_description).text?.toString() ?: "")
        }
    }

    override fun setSaving(saving: Boolean) {
        // Only failure re-enables the button; on success the screen closes.
        findViewById<Button>(R.id.add_forwarding_number_button_save).isEnabled = !saving
    }

    override fun showAddError() {
        showSnackbar(R.string.add_forwarding_number_error)
    }
}
