/*
 * Dial screen for a call from the selected line. NewCallPresenter drives the screen through the
 * NewCallView methods, and the activity forwards clicks and key presses to it. The typed number is
 * stored only in the number TextView. Each edit writes it there first and then reports it to the
 * presenter, which looks up the contact and checks the number. When credits run out, the presenter
 * opens an add-credits panel over the content, and back closes that panel before it leaves the
 * screen.
 */
package com.getkeepsafe.unlisted.calls.new_

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.calls.DialKey
import com.getkeepsafe.unlisted.calls.DialKeyboardView
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.home.AddCreditsPanel
import com.getkeepsafe.unlisted.util.quantityString
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.unlistedmobile.unlisted.R
import java.text.NumberFormat

/**
 * Dial pad for a new call from the selected line. The number is typed on the keypad or chosen
 * among the contacts; the keypad's floating button places the call.
 */
class NewCallActivity : BaseActivity(), NewCallView {
    /**
     * Built in onCreate; every click and key press ends up in it.
     */
    private lateinit var presenter: NewCallPresenter
    /**
     * Null until the presenter asks for the credits window; it is replaced each time the window is
     * shown again.
     */
    private var addCreditsPanel: AddCreditsPanel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_call)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.new_call)

        // The PHONE_NUMBER extra is null when the activity is started without intent(); the
        // presenter receives it as is.
        presenter = NewCallPresenter(navigator, app.linesProvider, app.callsProvider, app.permissions,
                app.contactsProvider, app.userProvider, intent.getStringExtra(PHONE_NUMBER))
        registerPresenter(presenter, this)

        findViewById<ImageView>(R.id.new_call_button_contacts).setOnClickListener { presenter.onContactsClick() }
        findViewById<TextView>(R.id.new_call_text_minutes).setOnClickListener { presenter.onCreditsClick() }

        // Keys that dial nothing edit the number instead; the floating button places the call.
        findViewById<DialKeyboardView>(R.id.new_call_keyboard).setKeyListener { key ->
            val number = findViewById<TextView>(R.id.new_call_text_number).text.toString()
            // Digits and symbols append DialKey.toString(): "55" with KEY_7 becomes "557", and
            // KEY_DEL turns it back into "55". KEY_CLOSE falls to the else branch and appends its
            // empty text, so the number stays the same but the presenter is still told.
            when (key) {
                DialKey.KEY_FAB -> presenter.onCallClick()
                // dropLast on an empty number gives an empty number, so delete with nothing typed
                // does no harm.
                DialKey.KEY_DEL -> onNumberTyped(number.dropLast(1))
                DialKey.KEY_CLEAR -> onNumberTyped("")
                else -> onNumberTyped(number + key)
            }
        }
    }

    override fun onBackPressed() {
        // Only a panel that reports it closed consumes back; with no panel the check is null, not
        // true, so the activity handles back.
        if (addCreditsPanel?.hide() == true) return
        super.onBackPressed()
    }

    /**
     * The text is set before the presenter is told, so getPhoneNumber returns the same value the
     * presenter was given.
     */
    private fun onNumberTyped(phoneNumber: String) {
        setPhoneNumber(phoneNumber)
        presenter.onPhoneNumberChange(phoneNumber)
    }

    override fun setLine(line: Line) {
        findViewById<TextView>(R.id.new_call_text_line_name).text = line.description
        findViewById<TextView>(R.id.new_call_text_line_number).text = PhoneNumberUtil.formatPhoneNumber(line.phone_number)
    }

    override fun setPhoneNumber(phoneNumber: String) {
        findViewById<TextView>(R.id.new_call_text_number).text = phoneNumber
    }

    /**
     * A null name clears the text and removes the view from the layout.
     */
    override fun setContact(contactName: String?) {
        findViewById<TextView>(R.id.new_call_text_contact).apply {
            text = contactName
            setViewVisibleOrGone(contactName != null)
        }
    }

    override fun setMinutesLeftVisible(visible: Boolean) {
        findViewById<TextView>(R.id.new_call_text_minutes).setViewVisibleOrGone(visible)
    }

    override fun setMinutesLeft(minutesLeft: Int) {
        // The plural form is chosen from the raw count, while the shown number is grouped for the
        // locale; in English, 1200 shows as "1,200".
        findViewById<TextView>(R.id.new_call_text_minutes).text =
                quantityString(R.plurals.home_minute_credits, minutesLeft, NumberFormat.getIntegerInstance().format(minutesLeft))
    }

    /**
     * Null while nothing is typed, so the call button does nothing then.
     */
    override fun getPhoneNumber(): String? =
            findViewById<TextView>(R.id.new_call_text_number).text.toString().takeIf { it.isNotEmpty() }

    override fun showUnsupportedNumberMessage() {
        showSnackbar(getString(R.string.choose_number_unsupported_number,
                findViewById<TextView>(R.id.new_call_text_number).text.toString()))
    }

    override fun showNoCreditsError(line: Line) {
        showSnackbar(R.string.not_enough_credits_error)
    }

    /**
     * The previous panel is hidden first, so repeated requests don't stack panels. The new one is
     * attached to the activity's content root.
     */
    override fun showAddCreditsWindow(line: Line) {
        addCreditsPanel?.hide()
        addCreditsPanel = AddCreditsPanel(line, app.syncRepository, app.paymentsProvider, app.userProvider)
        addCreditsPanel?.show(findViewById<View>(android.R.id.content) as ViewGroup, this, AddCreditsPanel.Mode.MINUTES)
    }

    companion object {
        const val PHONE_NUMBER = "PHONE_NUMBER"

        /**
         * Opens the dial screen with the given number already typed.
         */
        fun intent(context: Context, number: String): Intent =
                Intent(context, NewCallActivity::class.java).putExtra(PHONE_NUMBER, number)
    }
}
