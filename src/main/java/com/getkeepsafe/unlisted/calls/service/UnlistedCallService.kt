/*
 * Implements CallService by turning each call control into an Intent, with an action and any
 * extras, that startService delivers to TwilioService, which does the actual work. The calls
 * return at once and report no outcome, so the order of effects depends on how the service
 * processes the intents it receives. Only register differs: it first fetches a Twilio access token
 * from the app's user provider in the background, then registers this device with Twilio Voice for
 * FCM push.
 */
package com.getkeepsafe.unlisted.calls.service

import android.content.Intent
import android.util.Log
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.domain.calls.repository.CallService
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import timber.log.Timber

class UnlistedCallService(private val context: App): CallService {
    override fun disconnect() {
        Log.i("DEBUG", "DISCONNECT REQUESTED");
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_DISCONNECT
        context.startService(intent)
    }

    override fun answer() {
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_ANSWER
        context.startService(intent)

    }

    override fun acceptCall() {
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_ACCEPT_CALL
        context.startService(intent)
    }

    override fun reject() {
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_REJECT
        context.startService(intent)
    }

    /**
     * The flag travels as a Boolean extra under EXTRA_MUTED, so the service must read that same
     * key.
     */
    override fun setMuted(muted: Boolean) {
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_MUTE
        intent.putExtra(TwilioService.EXTRA_MUTED, muted)
        context.startService(intent)
    }

    override fun setSpeaker(speaker: Boolean) {
        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_USE_SPEAKER
        intent.putExtra(TwilioService.EXTRA_SPEAKER_ON, speaker)
        context.startService(intent)
    }

    override fun register(fcmToken: String) {
        // Registration waits until the token source emits, so the method returns before Twilio is
        // contacted.
        context.userProvider.getTwilioAccessToken().subscribeInBackground { accessToken ->
            Voice.register(accessToken.accessToken, Voice.RegistrationChannel.FCM, fcmToken, object : RegistrationListener {
                // Success needs no follow-up here, so the callback is empty.
                override fun onRegistered(accessToken: String, fcmToken: String) {
                }

                override fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String) {
                    // Failures are only logged: there is no retry, and the caller is never told.
                    Timber.e(registrationException)
                }
            })
        }
    }

    override fun sendDial(dial: String) {

        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_SEND_DIAL
        intent.putExtra(TwilioService.EXTRA_DIAL, dial)
        context.startService(intent)
    }

    override fun startCall(numberFrom: String, numberTo: String) {

        val intent = Intent(context, TwilioService::class.java)
        intent.action = TwilioService.ACTION_MAKE_CALL
        intent.putExtra(TwilioService.EXTRA_PHONE_NUMBER_FROM, numberFrom)
        // Both numbers travel as separate String extras, and the service reads them back by these
        // keys.
        intent.putExtra(TwilioService.EXTRA_PHONE_NUMBER_TO, numberTo)
        context.startService(intent)
    }

}
