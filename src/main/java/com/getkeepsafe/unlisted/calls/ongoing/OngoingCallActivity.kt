/*
 * Shows the screen of a call in progress and passes every button and keypad press to an
 * OngoingCallPresenter, which updates the screen back through the OngoingCallView methods below.
 * onCreate builds the presenter and wires the listeners. onStart holds a proximity wake lock and,
 * when the launching intent carries REQUEST_AUDIO_PERMISSION set to true, asks the presenter for
 * audio permission. onStop releases the lock. The avatarVisibility field carries the avatar's
 * state from showDialKeyboard(true) to the later showDialKeyboard(false).
 */
package com.getkeepsafe.unlisted.calls.ongoing

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.calls.DialKey
import com.getkeepsafe.unlisted.calls.DialKeyboardView
import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setInvisible
import com.getkeepsafe.unlisted.util.setVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.unlistedmobile.unlisted.R
import de.hdodenhof.circleimageview.CircleImageView

class OngoingCallActivity : BaseActivity(), OngoingCallView {

    private lateinit var presenter: OngoingCallPresenter

    private lateinit var powerManager: PowerManager
    /**
     * Stays null below Lollipop, so every use goes through a safe call and the lock is simply
     * skipped there.
     */
    private var screenOffWakeLock: PowerManager.WakeLock? = null

    /**
     * Starts as GONE, so closing the keypad before it was ever opened leaves the avatar hidden.
     */
    private var avatarVisibility = View.GONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_call)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // While held, this lock lets the system turn the screen off when the proximity sensor
            // is covered; the class's simple name serves as its tag.
            screenOffWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, OngoingCallActivity::class.java.simpleName)
        }

        presenter = OngoingCallPresenter(
                navigator,
                app.callsProvider,
                app.linesProvider,
                app.contactsProvider,
                app.permissions,
        )
        registerPresenter(presenter, this)

        findViewById<FloatingActionButton>(R.id.ongoing_call_button_disconnect).setOnClickListener { presenter.onDisconnectClick() }
        findViewById<ImageView>(R.id.ongoing_call_button_mute).setOnClickListener { presenter.onMuteClick() }
        findViewById<ImageView>(R.id.ongoing_call_button_dial).setOnClickListener { presenter.onDialClick() }
        findViewById<ImageView>(R.id.ongoing_call_button_speaker).setOnClickListener { presenter.onSpeakerClick() }

        // The close key only hides the keypad; every other key is sent to the presenter as its
        // string form.
        findViewById<DialKeyboardView>(R.id.ongoing_call_keyboard).setKeyListener { key ->
            if (key == DialKey.KEY_CLOSE) {
                presenter.onCloseDialClick()
            } else {
                presenter.onDialKeyPressed(key.toString())
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Acquired on each start with a timeout of 10 × 60 × 1000 = 600000 ms, so the system drops
        // the lock after ten minutes even if onStop never runs.
        screenOffWakeLock?.acquire(WAKELOCK_TIMEOUT)

        // The extra is checked on every start, not only on creation, so the permission request
        // repeats each time the activity returns to the foreground while the intent still carries
        // the flag.
        intent?.let {
            if (it.getBooleanExtra(REQUEST_AUDIO_PERMISSION, false)) {
                presenter.requestAudioPermission()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Once the ten-minute timeout has passed, for example on a call longer than that, the lock
        // is no longer held and release can throw.
        try {
            screenOffWakeLock?.release()
        } catch (e: Exception) {
            // Ignore failures to release the lock
        }
    }

    override fun setDisconnectButtonEnabled(enabled: Boolean) {
        findViewById<FloatingActionButton>(R.id.ongoing_call_button_disconnect).isEnabled = enabled
    }

    override fun setMuteButtonSelected(selected: Boolean) {
        findViewById<ImageView>(R.id.ongoing_call_button_mute).isSelected = selected
        // Selected shows the unmute icon tinted with the primary color; unselected shows the mute
        // icon in white.
        findViewById<ImageView>(R.id.ongoing_call_button_mute).setImageResource(if (selected) R.drawable.ic_unmute else R.drawable.ic_mute)
        findViewById<ImageView>(R.id.ongoing_call_button_mute).setColorFilter(ContextCompat.getColor(this, if (selected) R.color.colorPrimary else R.color.white))
    }

    override fun setSpeakerButtonSelected(selected: Boolean) {
        findViewById<ImageView>(R.id.ongoing_call_button_speaker).isSelected = selected
        findViewById<ImageView>(R.id.ongoing_call_button_speaker).setColorFilter(ContextCompat.getColor(this, if (selected) R.color.colorPrimary else R.color.white))
    }

    override fun showLine(line: Line) {
        findViewById<TextView>(R.id.ongoing_call_text_number_from_name).text = line.description
        findViewById<TextView>(R.id.ongoing_call_text_number_from).text = PhoneNumberUtil.formatPhoneNumber(line.phone_number)
    }

    override fun showContact(contact: String, avatar: Image?) {
        findViewById<TextView>(R.id.ongoing_call_text_number_to).text = contact

        // A null avatar hides the view entirely, and any image set earlier stays on it while it is
        // hidden.
        if (avatar != null) {
            findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).setImage(avatar)
            findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).setVisible()
        } else {
            findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).setGone()
        }
    }

    override fun showDialKeyboard(visible: Boolean) {
        if (visible) {
            // Must be read before the avatar is hidden a few lines below, or it would always store
            // GONE and the avatar would never come back.
            avatarVisibility = findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).visibility

            findViewById<DialKeyboardView>(R.id.ongoing_call_keyboard).setVisible()
            findViewById<TextView>(R.id.ongoing_call_text_dial_numbers).setVisible()
            findViewById<Group>(R.id.ongoing_call_group_options).setGone()
            findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).setGone()
        } else {
            findViewById<DialKeyboardView>(R.id.ongoing_call_keyboard).setInvisible()
            findViewById<TextView>(R.id.ongoing_call_text_dial_numbers).setGone()
            findViewById<Group>(R.id.ongoing_call_group_options).setVisible()
            // Puts back whatever the avatar showed when the keypad opened, e.g. VISIBLE for a
            // contact with a picture and GONE for one without.
            findViewById<CircleImageView>(R.id.ongoing_call_image_avatar).visibility = avatarVisibility
        }
    }

    override fun showDialedKeys(keys: String) {
        // Receives the whole dialed sequence and replaces the text rather than appending to it.
        findViewById<TextView>(R.id.ongoing_call_text_dial_numbers).text = keys
    }

    override fun showAudioRecordPermissionWarning() {
        // A new dialog is built on each call, and both of its buttons report back to the
        // presenter.
        AlertDialog.Builder(this)
                .setTitle(R.string.home_audio_record_warning_title)
                .setMessage(R.string.home_audio_record_warning_message)
                .setNegativeButton(R.string.no) { _, _ -> presenter.onAudioRecordWarningTryAgainClick() }
                .setPositiveButton(R.string.yes) { _, _ -> presenter.onAudioRecordWarningDenyClick() }
                .create()
                .show()
    }

    companion object {

        /**
         * Key of the boolean intent extra read in onStart; when it is absent, the value defaults
         * to false.
         */
        const val REQUEST_AUDIO_PERMISSION = "REQUEST_AUDIO_PERMISSION"

        private const val WAKELOCK_TIMEOUT = 10L * 60L * 1000L
    }
}
