package com.getkeepsafe.unlisted.calls

import com.getkeepsafe.unlisted.ServerTest
import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.calls.incoming.IncomingCallActivity
import com.getkeepsafe.unlisted.calls.new_.NewCallActivity
import com.getkeepsafe.unlisted.calls.ongoing.OngoingCallActivity
import com.getkeepsafe.unlisted.calls.service.TwilioService
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.messaging.UnlistedMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.Call
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Calls through the app's TwilioService and the voice stand-in: an outgoing call from the dial pad
 * (mute, speaker, keypad, hang up) and an incoming call from a push (answer, reject).
 */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest : ServerTest() {
    /**
     * Built lazily, once per test, so every intent deliver() hands over reaches the same instance,
     * and the asserts read that instance's call, stop and foreground state.
     */
    private val service by lazy { Robolectric.buildService(TwilioService::class.java).create().get() }
    /**
     * Each delivery gets a new start id, one higher than the last.
     */
    private var startId = 0

    /** Hands each intent the app sent to TwilioService to the one running service, as Android would. */
    private fun deliver() {
        // Runs what clicks posted to the main looper first, so the intents they send are queued
        // before the drain.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // nextStartedService pops the queue, so each intent is handled once; intents for other
            // services are dropped here, not delivered.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == TwilioService::class.java.name) service.onStartCommand(intent, 0, ++startId)
        }
        // Runs what the service posted while handling the intents, so screen and call state are
        // current when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stand-in call the service holds. */
    private fun activeCall(): Call? = TwilioService::class.java.getDeclaredField("activeCall").apply { isAccessible = true }.get(null) as Call?

    private fun ongoing(): OngoingCallActivity {
        val intent = UiSteps.await("the ongoing call screen") {
            // Pops started activities until the ongoing call screen; any others started on the way
            // are consumed and lost.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == OngoingCallActivity::class.java.name }
        }
        // setup() creates, starts and resumes the screen, so it binds to the service as a shown
        // screen would.
        return Robolectric.buildActivity(OngoingCallActivity::class.java, intent).setup().get()
    }

    @Test
    fun outgoingCallMuteSpeakerKeypadAndHangUp() {
        val number = UiSteps.accountWithLines("call-out@example.com", 1).single()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Launcher.start() // home selects the line
        // The number goes in as E.164; the screen shows it for the one line home selected.
        val newCall = Robolectric.buildActivity(NewCallActivity::class.java, NewCallActivity.intent(app, "+12125550188")).setup().get()
        UiSteps.until("line and minutes shown") {
            newCall.findViewById<TextView>(R.id.new_call_text_minutes).text.isNotEmpty() &&
                newCall.findViewById<TextView>(R.id.new_call_text_line_number).text == PhoneNumberUtil.formatPhoneNumber(number)
        }

        // The dial button finishes this screen and sends the call intent, which deliver() passes
        // to the service.
        newCall.findViewById<View>(R.id.dial_fab).performClick()
        deliver()
        assertTrue(newCall.isFinishing)
        val screen = ongoing()
        // The disconnect button is enabled once the call rings; activeCall() is read only after
        // that.
        UiSteps.until("the call rings") { screen.findViewById<View>(R.id.ongoing_call_button_disconnect).isEnabled }
        val call = activeCall()!!
        assertEquals(number, call.from)
        assertEquals("+12125550188", call.to)
        // The call rings first, so connecting is awaited separately.
        UiSteps.until("the call connects") { call.state == Call.State.CONNECTED }

        screen.findViewById<View>(R.id.ongoing_call_button_mute).performClick()
        deliver()
        assertTrue(call.isMuted)
        assertTrue(screen.findViewById<View>(R.id.ongoing_call_button_mute).isSelected)

        screen.findViewById<View>(R.id.ongoing_call_button_speaker).performClick()
        deliver()
        // Speaker state is read from the system AudioManager, not just from the button.
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        assertTrue(screen.findViewById<View>(R.id.ongoing_call_button_speaker).isSelected)

        screen.findViewById<View>(R.id.ongoing_call_button_dial).performClick()
        screen.findViewById<View>(R.id.dial_key_1).performClick()
        screen.findViewById<View>(R.id.dial_key_hash).performClick()
        deliver()
        // Digits are sent to the call in press order, as one string.
        assertEquals("1#", call.sentDigits)
        assertEquals("1#", screen.findViewById<TextView>(R.id.ongoing_call_text_dial_numbers).text.toString())

        screen.findViewById<View>(R.id.ongoing_call_button_disconnect).performClick()
        deliver()
        assertEquals(Call.State.DISCONNECTED, call.state)
        assertTrue(screen.isFinishing)
        // Hanging up makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The call rang and then connected: the audio mode from before it comes back, and the
        // focus it took is given up.
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // The focus given up must be the very request that was last taken.
        assertEquals(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    /** Signs up with a line and delivers a call push for it; gives the incoming call screen. */
    private fun ring(email: String): Pair<String, IncomingCallActivity> {
        val number = UiSteps.accountWithLines(email, 1).single()
        val line = io { app.database.userDao().getLines() }.single()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val push = mapOf("twi_call_sid" to "CA0123", "twi_message_type" to "twilio.voice.call",
            "twi_from" to "+12125550177", "twi_to" to number, "line_id" to line.id.toString())
        // The push goes straight to the messaging service's handler, which starts TwilioService.
        Robolectric.buildService(UnlistedMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push, null))
        deliver()
        // The incoming call screen is built from the foreground notification's full-screen intent,
        // so the test also checks that the notification carries it.
        val notification = UiSteps.await("the incoming call notification") { shadowOf(service).lastForegroundNotification }
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
        UiSteps.until("the called line shown") {
            screen.findViewById<TextView>(R.id.incoming_call_text_number_from).text == PhoneNumberUtil.formatPhoneNumber(number)
        }
        return number to screen
    }

    @Test
    fun incomingPushRingsAndAnswerConnects() {
        val (number, incoming) = ring("call-in@example.com")

        incoming.findViewById<View>(R.id.incoming_call_button_answer).performClick()
        deliver()
        assertTrue(incoming.isFinishing)
        val screen = ongoing()
        UiSteps.until("the call connects") { screen.findViewById<View>(R.id.ongoing_call_button_disconnect).isEnabled }
        val call = activeCall()!!
        assertEquals(Call.State.CONNECTED, call.state)
        assertEquals("+12125550177", call.from)
        assertEquals(number, call.to)

        screen.findViewById<View>(R.id.ongoing_call_button_disconnect).performClick()
        deliver()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rejectingAnIncomingCallStopsTheService() {
        val (_, incoming) = ring("call-reject@example.com")

        incoming.findViewById<View>(R.id.incoming_call_button_reject).performClick()
        deliver()
        assertTrue(incoming.isFinishing)
        // Rejecting leaves the service holding no call.
        assertNull(activeCall())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
