/*
 * Shows the incoming call screen: it turns the screen on, shows over the lock screen and keeps the
 * display awake, then hands all call logic to an IncomingCallPresenter. The presenter is
 * registered in onCreate, and the answer and reject buttons forward to it. The presenter pushes
 * the caller's line and the contact back through showLine and showContact. A wake lock is acquired
 * in onStart with a one-minute cap and released in onStop if it is still held.
 */
package com.getkeepsafe.unlisted.calls.incoming

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
import android.widget.TextView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.unlistedmobile.unlisted.R
import de.hdodenhof.circleimageview.CircleImageView

class IncomingCallActivity : BaseActivity(), IncomingCallView {
    companion object {
        /**
         * Upper bound for each wake lock acquisition: 60 * 1000 = 60000 ms, one minute, so a
         * screen left open cannot hold the lock forever.
         */
        private const val WAKELOCK_TIMEOUT = 60 * 1000L
    }

    private lateinit var presenter: IncomingCallPresenter
    /**
     * Created in onCreate and then acquired and released across onStart and onStop, so onCreate
     * must run before either of them.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        window.addFlags(FLAG_KEEP_SCREEN_ON)
        // From API 27 the activity methods replace the window flags, and older versions fall back
        // to the deprecated flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(FLAG_KEEP_SCREEN_ON + FLAG_SHOW_WHEN_LOCKED + FLAG_TURN_SCREEN_ON)
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // A full wake lock combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when it is
        // acquired, instead of only keeping it from sleeping; its tag is the class name.
        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK + PowerManager.ACQUIRE_CAUSES_WAKEUP, IncomingCallActivity::class.simpleName
        )

        // The presenter gets the app-wide providers, and registerPresenter then attaches it to
        // this activity as its view.
        presenter = IncomingCallPresenter(
            navigator = navigator,
            callsProvider = app.callsProvider,
            linesProvider = app.linesProvider,
            contactsProvider = app.contactsProvider
        )
        registerPresenter(presenter, this)
        // Both buttons only forward to the presenter, which tells the calls provider and closes
        // this screen.
        findViewById<FloatingActionButton>(R.id.incoming_call_button_answer).setOnClickListener {
            presenter.onAnswerClick()
        }
        findViewById<FloatingActionButton>(R.id.incoming_call_button_reject).setOnClickListener {
            presenter.onRejectClick()
        }
    }

    override fun onStart() {
        super.onStart()
        wakeLock.acquire(WAKELOCK_TIMEOUT)
    }

    override fun onStop() {
        super.onStop()
        // The lock may already have been released by its timeout
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * Fills in the line's description and its phone number, formatted through PhoneNumberUtil.
     */
    override fun showLine(line: Line) {
        findViewById<TextView>(R.id.incoming_call_text_number_from_name).let {
            it.text = line.description
        }

        findViewById<TextView>(R.id.incoming_call_text_number_from).let {
            it.text = PhoneNumberUtil.formatPhoneNumber(line.phone_number)
        }
    }

    override fun showContact(contact: String, avatar: Image?) {
        findViewById<TextView>(R.id.incoming_call_text_number_to).let {
            it.text = contact
        }

        // An avatar is loaded and made visible; without one the image is hidden by setGone. Both
        // branches are needed because showContact can run again for a later number.
        if (avatar != null) {
            findViewById<CircleImageView>(R.id.incoming_call_image_avatar).let {
                it.setImage(avatar)
                it.setVisible()
            }
        } else {
            findViewById<CircleImageView>(R.id.incoming_call_image_avatar).let {
                it.setGone()
            }
        }
    }

    /**
     * Blocks until the first call event that has a sender arrives, then blocks again on the line
     * lookup for that number.
     */
    private fun getLine(): Line {
        val callEvent = app.callsProvider.getCallEvents()
                .filter { it.from != null }
                .blockingFirst()
        return app
                .linesProvider
                .findLine(callEvent.from!!)
                .blockingGet()
    }
}
