/*
 * Receives Firebase push messages and token refreshes and routes them into Twilio Voice and the
 * app's repositories. Data messages carrying "twi_call_sid" go to Twilio, whose listener passes
 * invites or cancellations to TwilioService. Other notification messages trigger a sync. A new FCM
 * token is registered with Twilio under a freshly fetched access token and also saved through
 * userProvider.
 */
package com.getkeepsafe.unlisted.messaging

import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.calls.service.TwilioService
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import timber.log.Timber

class UnlistedMessagingService : FirebaseMessagingService() {
    /**
     * Set in onCreate; callbacks that read it before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: App

    override fun onCreate() {
        super.onCreate()
        app = application as App
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Branches are tested in order, so a message with both the key and a notification is
        // handled only as a call. A message with neither is ignored.
        when {
            // Message is a call invite
            message.data.containsKey("twi_call_sid") -> {
                // Twilio parses the data map and calls back through one of the two listener
                // methods below.
                Voice.handleMessage(message.data, object : MessageListener {
                    override fun onCallInvite(callInvite: CallInvite) {
                        TwilioService.receiveCall(this@UnlistedMessagingService, callInvite)
                    }

                    override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite) {
                        TwilioService.callCanceled(this@UnlistedMessagingService, cancelledCallInvite)
                    }
                })
            }

            // Any other notification triggers a sync
            message.notification != null -> app.syncRepository.sync()
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Registration waits for the access token asynchronously, while setPushToken below starts
        // independently, so neither finishes in a fixed order.
        app.userProvider.getTwilioAccessToken().subscribeInBackground {
            Voice.register(it.accessToken,
                    Voice.RegistrationChannel.FCM,
                    token,
                    object : RegistrationListener {
                        override fun onRegistered(accessToken: String, fcmToken: String) {}
                        // Registration failures are only logged; nothing retries them.
                        override fun onError(error: RegistrationException,
                                             accessToken: String,
                                             fcmToken: String) = Timber.e(error)
                    })
        }

        app.userProvider.setPushToken(token).subscribeInBackground()
    }
}
