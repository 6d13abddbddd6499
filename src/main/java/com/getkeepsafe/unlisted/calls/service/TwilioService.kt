/*
 * An Android service that runs one voice call at a time through the Twilio Voice SDK and is driven
 * entirely by intent actions sent to onStartCommand. An outgoing call goes from a microphone
 * permission check to an access token, then Voice.connect. An incoming invite goes through a line
 * lookup, then a ringing foreground notification, and then answer, reject or cancel. A shared
 * Call.Listener stores the live call in the companion's activeCall and switches audio focus. Every
 * state change is reported through sendStatus, which builds a CallEvent from the fields, so the
 * fields must be set before a status is sent.
 */
package com.getkeepsafe.unlisted.calls.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.getkeepsafe.unlisted.base.BaseActivity

import com.getkeepsafe.unlisted.base.BaseService
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.calls.incoming.IncomingCallActivity
import com.getkeepsafe.unlisted.calls.ongoing.OngoingCallActivity
import com.getkeepsafe.unlisted.domain.calls.model.CallEvent
import com.getkeepsafe.unlisted.domain.calls.model.CallStatus
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.contacts.model.ImageRes
import com.getkeepsafe.unlisted.domain.contacts.model.ImageUrl
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess
import com.getkeepsafe.unlisted.util.RingtoneUtil
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.IceOptions
import com.twilio.voice.IceServer
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import com.unlistedmobile.unlisted.R

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class TwilioService : BaseService() {

    /**
     * The invite currently being handled. It stays set after answering, until reject, cancel or
     * disconnect clears it, and while it is set onCallPending ignores any new invite.
     */
    private var callInvite: CallInvite? = null

    /**
     * In both directions numberFrom holds the user's own line number and numberTo holds the remote
     * party, which is also the number used for the contact lookup.
     */
    private var numberFrom: String? = null
    private var numberTo: String? = null
    private var line: Line? = null
    private var contact: Contact? = null
    /**
     * The in-flight line lookup for a pending invite, kept so onCallCanceled can stop it before
     * receiveCall runs.
     */
    private var getLineDisposable: Disposable? = null
    /**
     * Only startCall sets this to true and only answer sets it back to false; sendStatus copies it
     * into every CallEvent.
     */
    private var isOutgoing = false

    private lateinit var audioManager: AudioManager
    private lateinit var sensorManager: SensorManager
    private lateinit var ringtoneUtil: RingtoneUtil

    /**
     * The audio mode saved when focus is taken, restored on release. If focus was never taken it
     * stays MODE_NORMAL.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var hasAudioFocus = false
    private var audioFocusRequest: AudioFocusRequest? = null

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        ringtoneUtil = RingtoneUtil(this)
    }

    /**
     * Each action maps to one handler. Actions whose required extra is missing are ignored, except
     * MAKE_CALL, which reads its extras unconditionally.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            ACTION_REGISTER -> {
                if (intent.hasExtra(EXTRA_FCM_TOKEN)) {
                    val fcmToken = intent.getStringExtra(EXTRA_FCM_TOKEN)
                    register(fcmToken)
                }
            }
            ACTION_RECEIVE_CALL -> {
                if (intent.hasExtra(EXTRA_CALL_INVITE)) {
                    onCallPending(intent.getParcelableExtra(EXTRA_CALL_INVITE))
                }
            }
            ACTION_MAKE_CALL -> {
                numberFrom = intent.getStringExtra(EXTRA_PHONE_NUMBER_FROM)
                numberTo = intent.getStringExtra(EXTRA_PHONE_NUMBER_TO)
                // STARTING is sent before the permission check, so observers see the call begin
                // even if it then fails with FAILED on DENIED. Any other permission status leaves
                // the call at STARTING.
                sendStatus(CallStatus.STARTING)
                app.permissions.checkPermission(Permission.RECORD_AUDIO)
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(
                                onSuccess = { status ->
                                    when (status) {
                                        PermissionStatus.DENIED -> {
                                            sendStatus(CallStatus.FAILED)
                                        }
                                        PermissionStatus.GRANTED -> {
                                            // The numbers are read again from the intent here, and
                                            // these non-null locals are what reach getAccessToken
                                            // and startCall.
                                            val numberFrom = intent.getStringExtra(EXTRA_PHONE_NUMBER_FROM)
                                            val numberTo = intent.getStringExtra(EXTRA_PHONE_NUMBER_TO)
                                            getAccessToken(numberFrom, numberTo)
                                        }
                                        else -> {}
                                    }
                                }
                        )
            }
            ACTION_SEND_DIAL -> {
                if (intent.hasExtra(EXTRA_DIAL)) {
                    val dial = intent.getStringExtra(EXTRA_DIAL)
                    sendDial(dial)
                }
            }
            ACTION_CALL_CANCELLED -> {
                onCallCanceled()
            }
            ACTION_DISCONNECT -> {
                disconnect()
            }
            ACTION_MUTE -> {
                if (intent.hasExtra(EXTRA_MUTED)) {
                    val muted = intent.getBooleanExtra(EXTRA_MUTED, false)
                    setMuted(muted)
                }
            }
            ACTION_USE_SPEAKER -> {
                if (intent.hasExtra(EXTRA_SPEAKER_ON)) {
                    val speakerOn = intent.getBooleanExtra(EXTRA_SPEAKER_ON, false)
                    setSpeaker(speakerOn)
                }
            }
            ACTION_ANSWER -> {
                answer()
            }
            ACTION_ACCEPT_CALL -> {
                acceptCall()
            }
            ACTION_REJECT -> {
                reject()
            }
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // onStartCommand only ever sees intents that were actually sent.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    private fun register(fcmToken: String) {
        // The token is fetched in the background, and then the FCM token is registered with Twilio
        // so incoming invites can be pushed. Registration errors are only logged, and success is
        // not acted on.
        app.userProvider.getTwilioAccessToken().subscribeInBackground {
            Voice.register(it.accessToken, Voice.RegistrationChannel.FCM, fcmToken,
                    object : RegistrationListener {
                        override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                            Timber.e(error)
                        }

                        override fun onRegistered(accessToken: String, fcmToken: String) {}
                    }
            )
        }
    }

    /**
     * A failed token fetch ends the outgoing attempt with FAILED. On success the call is started
     * with the same from and to numbers.
     */
    private fun getAccessToken(numberFrom: String, numberTo: String) {
        app.userProvider.getTwilioAccessToken()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {
                            sendStatus(CallStatus.FAILED)
                            Timber.e(it, "Error getting twilio access token")
                        },
                        onSuccess = { token ->
                            startCall(numberFrom, numberTo, token)
                        }
                )
    }

    private fun startCall(from: String, to: String, twilioAccess: TwilioAccess) {
        // These key/value pairs are passed to Voice.connect as connect parameters; the remote
        // number and the user's line are carried as PhoneNumber and From.
        val params = mapOf(
                "PhoneNumber" to to,
                "From" to from,
                "Outgoing" to "true",
                "call_type" to "2"
        )
        isOutgoing = true
        val twilioAccessToken = twilioAccess.accessToken
        val connectOptions = ConnectOptions
                .Builder(twilioAccessToken)
                .iceOptions(
                        IceOptions.Builder()
                                .iceServers(
                                        twilioAccess.iceServers.map {
                                            // A TURN-style entry with credentials is built only
                                            // when both username and credential are present.
                                            // Otherwise only the URL is used, for example a server
                                            // with a username but no credential.
                                            if (it.username != null && it.credential != null) {
                                                IceServer(it.url, it.username!!, it.credential!!)
                                            } else {
                                                IceServer(it.url)
                                            }
                                        }.toSet()
                                )
                                .build()
                )
                .params(params)
                .build()
        // The listener's callbacks set activeCall later. Until onRinging or onConnected arrives,
        // activeCall stays null, so mute, speaker and dial intents do nothing.
        Voice.connect(this, connectOptions, createCallListener())
        // Each call starts on the earpiece; sendStatus reports this value as the speaker flag.
        audioManager.isSpeakerphoneOn = false

        // blockingGet waits for both lookups so the foreground notification can show the contact
        // name and avatar, and the activity can get the line's theme.
        contact = app.contactsProvider.getContact(to).blockingGet()
        line = app.linesProvider.findLine(from).blockingGet()

        // The service is promoted to foreground with the ongoing-call notification, which has an
        // End action that sends ACTION_DISCONNECT back to this service.
        startForeground(ONGOING_CALL_NOTIFICATION_ID, createOngoingCallNotification())

        val intent = Intent(this, OngoingCallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        line?.color?.let { theme ->
            intent.putExtra(BaseActivity.THEME, theme)
        }
        startActivity(intent)
    }

    private fun onCallPending(callInvite: CallInvite) {
        // Only one call is handled at a time. An invite that arrives while another invite is
        // stored or a call is active is dropped without any status or rejection.
        if (this.callInvite == null && activeCall == null) {
            this.callInvite = callInvite
            val lineIdText = callInvite.customParameters["line_id"]
            // The line id comes from the invite's custom parameters. If it is absent, the invite
            // is stored but nothing rings and no status is sent.
            lineIdText?.toInt()?.also { lineId ->
                val getLineUseCase = app.linesProvider
                        .getLine(lineId)
                        .take(1)
                        .singleOrError()
                        .doOnDispose { getLineDisposable = null }
                getLineDisposable = getLineUseCase.subscribeInBackground {
                    receiveCall(callInvite, it.line)
                }
            }
        }
    }

    /**
     * Only acts when an invite is stored. If the invite was already answered and a call is active,
     * it just clears the invite and leaves the call and the service running.
     */
    private fun onCallCanceled() {
        if (callInvite != null) {
            // Disposing the lookup prevents receiveCall from starting the ringtone and
            // notification after the caller has hung up.
            getLineDisposable?.dispose()
            ringtoneUtil.stopRinging()
            callInvite = null
            if (activeCall == null) {
                sendStatus(CallStatus.CANCELED)
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * The line and numbers are stored before PENDING is sent, so that event carries the line id
     * and the caller's number. The contact lookup also has to finish before the notification is
     * built, because the notification shows the contact's name.
     */
    private fun receiveCall(callInvite: CallInvite, line: Line) {
        this.line = line
        this.numberFrom = line.phone_number
        this.numberTo = callInvite.from
        // An invite with no caller number is looked up with an empty string.
        contact = app.contactsProvider.getContact(numberTo ?: "").blockingGet()
        sendStatus(CallStatus.PENDING)
        startForeground(INCOMING_CALL_NOTIFICATION_ID, createIncomingNotification(line))
        ringtoneUtil.startRinging()
    }

    /**
     * Accepting needs the microphone permission. Without it the invite is not accepted yet, and
     * the ongoing screen opens with REQUEST_AUDIO_PERMISSION set. A later ACTION_ACCEPT_CALL then
     * reaches acceptCall, which checks again and accepts the still-stored invite.
     */
    private fun answer() {
        ringtoneUtil.stopRinging()
        isOutgoing = false
        callInvite?.also { callInvite ->
            val isRecordPermissionGranted = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (isRecordPermissionGranted) {
                callInvite.accept(this, createCallListener())
            }
            audioManager.isSpeakerphoneOn = false

            // The incoming notification is replaced under the same id, 102, with the ongoing-call
            // one, so the Answer and Reject buttons disappear.
            stopForeground(true)
            startForeground(INCOMING_CALL_NOTIFICATION_ID, createOngoingCallNotification())

            val intent = Intent(this, OngoingCallActivity::class.java)
            line?.color?.let { theme ->
                intent.putExtra(BaseActivity.THEME, theme)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (!isRecordPermissionGranted) {
                intent.putExtra(OngoingCallActivity.REQUEST_AUDIO_PERMISSION, true)
            }
            startActivity(intent)
        }
    }

    /**
     * Does nothing when no invite is stored or the permission is still missing. It does not touch
     * the notification or the UI, because answer already set them up.
     */
    private fun acceptCall() {
        callInvite?.also {
            val isRecordPermissionGranted = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (isRecordPermissionGranted) {
                it.accept(this, createCallListener())
            }
        }
    }

    /**
     * REJECTED is sent first, while the line and numbers are still set, so the event still
     * identifies the call.
     */
    private fun reject() {
        sendStatus(CallStatus.REJECTED)
        ringtoneUtil.stopRinging()
        callInvite?.reject(this)
        callInvite = null
        stopSelf()
        stopForeground(true)
    }

    private fun sendDial(dial: String) {
        // Tones are sent only over a live call and are ignored otherwise.
        activeCall?.sendDigits(dial)
    }

    /**
     * ENDED is sent only when a call existed. The shared call and the invite are cleared, and the
     * service is stopped in every case.
     */
    private fun disconnect() {
        Log.i("DEBUG", "DISCONNECTING ...  ON $this")
        if (activeCall == null) {
            Log.i("DEBUG", "ACTIVE CALL IS NULL, WTF?")
        }
        activeCall?.also {
            Log.i("DEBUG", "ACTIVE CALL DISCONNECT")
            it.disconnect()
            sendStatus(CallStatus.ENDED)
        }
        activeCall = null
        callInvite = null
        stopSelf()
        stopForeground(true)
    }

    /**
     * ONGOING is re-sent so observers get the new muted flag, which sendStatus reads from
     * activeCall.isMuted.
     */
    private fun setMuted(muted: Boolean) {
        activeCall?.also {
            it.mute(muted)
            sendStatus(CallStatus.ONGOING)
        }
    }

    /**
     * The speaker route is changed only while a call is active. The re-sent ONGOING status carries
     * the new isSpeakerphoneOn value.
     */
    private fun setSpeaker(speaker: Boolean) {
        activeCall?.also {
            audioManager.isSpeakerphoneOn = speaker
            sendStatus(CallStatus.ONGOING)
        }
    }

    /**
     * A new listener is created for each connect or accept. All of them write the same companion
     * activeCall, so whichever callback fires last determines which call the other actions operate
     * on.
     */
    private fun createCallListener(): Call.Listener {
        return object : Call.Listener {
            /**
             * The failure path clears the call, restores the saved audio mode and focus, reports
             * FAILED, and stops the service.
             */
            override fun onConnectFailure(call: Call, callException: CallException) {
                Log.i("DEBUG", "CONNECTION FAILURE ON ${this@TwilioService}")
                activeCall = null
                setAudioFocus(false)
                sendStatus(CallStatus.FAILED)
                stopSelf()
            }

            override fun onReconnected(call: Call) {
                Log.i("DEBUG", "RECONNECTED ON ${this@TwilioService}")
                activeCall = call
                // setAudioFocus ignores repeated requests, so reconnecting after ringing or
                // connecting keeps the first saved mode.
                setAudioFocus(true)
                sendStatus(CallStatus.ONGOING)
            }

            override fun onConnected(call: Call) {
                Log.i("DEBUG", "CONNECTED ON ${this@TwilioService}")
                activeCall = call
                setAudioFocus(true)
                sendStatus(CallStatus.ONGOING)
            }

            /**
             * A disconnect from either side ends up here, and this callback also releases audio
             * and stops the service.
             */
            override fun onDisconnected(call: Call, error: CallException?) {
                Log.i("DEBUG", "DISCONNECTED ON ${this@TwilioService}")
                activeCall = null
                setAudioFocus(false)
                sendStatus(CallStatus.ENDED)
                stopSelf()
            }

            /**
             * Ringing already counts as ONGOING for observers, and audio focus is taken here so
             * that the first callback in a call saves the mode.
             */
            override fun onRinging(call: Call) {
                Log.i("DEBUG", "RINGING ON ${this@TwilioService}")
                activeCall = call
                setAudioFocus(true)
                sendStatus(CallStatus.ONGOING)
            }

            override fun onReconnecting(call: Call, callException: CallException) {
                Log.i("DEBUG", "RECONNECTING ON ${this@TwilioService}")
                activeCall = call
                setAudioFocus(true)
                sendStatus(CallStatus.ONGOING)
            }
        }
    }

    /**
     * The event is a snapshot of the current fields. Muted reads false whenever there is no active
     * call, and lineId is null until a line has been found.
     */
    private fun sendStatus(status: CallStatus) {
        Log.i("DEBUG", "SEND STATUS $status")
        app.callsProvider.notifyCallEvent(
                CallEvent(
                        lineId = line?.id,
                        from = numberFrom,
                        to = numberTo,
                        isOutgoing = isOutgoing,
                        status = status,
                        muted = activeCall?.isMuted ?: false,
                        speaker = audioManager.isSpeakerphoneOn
                )
        )
    }

    /**
     * The current mode is saved before switching to MODE_IN_COMMUNICATION, so releasing focus
     * restores the mode that was in use before. Focus is taken once per call: a call that rings
     * and then connects keeps the mode saved at the first request.
     */
    private fun setAudioFocus(setFocus: Boolean) {
        if (setFocus) {
            // A second request while focus is already held returns here before the mode is saved
            // again; this early return is what keeps the mode from the first request.
            if (hasAudioFocus) return
            hasAudioFocus = true
            savedAudioMode = audioManager.mode
            // Request transient audio focus for the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                val focusRequest =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(playbackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener {  }
                                .build()
                // The request is stored because, from Android O on, focus can only be abandoned
                // with the same request object.
                audioFocusRequest = focusRequest
                audioManager.requestAudioFocus(focusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
            /*
             * Use MODE_IN_COMMUNICATION as the audio mode for the call.
             */
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
            // Release runs even when focus was never taken. For example, a connect failure before
            // ringing restores savedAudioMode, which is still MODE_NORMAL.
            hasAudioFocus = false
            audioManager.mode = savedAudioMode
            // From Android O focus is released through the request that took it; passing null
            // releases focus that was requested with a null listener on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                audioManager.abandonAudioFocus(null)
            }
        }
    }

    private fun createOngoingCallNotification(): Notification {
        // IMPORTANCE_LOW keeps the ongoing-call notification quiet, since it only reflects a call
        // the user already knows about.
        createNotificationChannel("CHANNEL_ONGOING_CALLS", R.string.notification_channel_ongoing_calls, NotificationManager.IMPORTANCE_LOW)
        // This content intent carries no theme extra, unlike the intents that startCall and answer
        // use to open the same activity.
        val activityIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, OngoingCallActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
        )

        val intent = Intent(this, TwilioService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        // Request code 0 is shared with the reject and answer PendingIntents. They stay distinct
        // because Android matches PendingIntents by their intent, and each intent has a different
        // action.
        val endIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, "CHANNEL_ONGOING_CALLS")
                .setContentIntent(activityIntent)
                .setContentTitle(contact?.name ?: numberTo)
                .setContentText(getString(R.string.ongoing_call_calling))
                .setSmallIcon(R.drawable.ic_notification_ongoing_call)
                .setLargeIcon(decodeImage(contact?.avatar))
                .addAction(R.drawable.ic_notification_end_call, getString(R.string.ongoing_call_end), endIntent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setShowWhen(false)
                .build()
    }

    private fun createIncomingNotification(line: Line): Notification {
        // High importance, together with the full-screen intent below, lets the incoming call
        // appear over other apps or the lock screen.
        createNotificationChannel("CHANNEL_INCOMING_CALLS", R.string.notification_channel_incoming_calls, NotificationManager.IMPORTANCE_HIGH)
        val intent = Intent(this, IncomingCallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        line.color?.let { theme ->
            intent.putExtra(BaseActivity.THEME, theme)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // theme of the current line is used rather than the theme of an earlier call.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val rejectIntent = Intent(this, TwilioService::class.java).apply {
            action = ACTION_REJECT
        }
        val pendingIntentReject = PendingIntent.getService(this, 0, rejectIntent, PendingIntent.FLAG_IMMUTABLE)

        val answerIntent = Intent(this, TwilioService::class.java).apply {
            action = ACTION_ANSWER
        }
        val pendingIntentAnswer = PendingIntent.getService(this, 0, answerIntent, PendingIntent.FLAG_IMMUTABLE)

        // A line without a color falls back to the default theme's title as the lookup key for
        // AppTheme.fromColor. The resulting color resource tints the colorized notification.
        val themeColor = AppTheme.fromColor(line.color ?: AppTheme.DEFAULT.title).color
        val color = ResourcesCompat.getColor(resources, themeColor, null)

        return NotificationCompat.Builder(this, "CHANNEL_INCOMING_CALLS")
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setContentTitle(contact?.name ?: numberTo)
                .setContentText(getString(R.string.ongoing_call_calling))
                .setSmallIcon(R.drawable.ic_notification_ongoing_call)
                .setLargeIcon(decodeImage(contact?.avatar))
                .addAction(R.drawable.ic_notification_end_call, getString(R.string.incoming_call_reject), pendingIntentReject)
                .addAction(R.drawable.ic_notification_ongoing_call, getString(R.string.incoming_call_answer), pendingIntentAnswer)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setShowWhen(true)
                .setColorized(true)
                .setColor(color)
                .build()
    }

    /**
     * Channels exist only from Android O, and creating one that already exists changes nothing.
     * Both stay silent: the service plays the ringtone for an incoming call itself.
     */
    private fun createNotificationChannel(id: String, name: Int, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, getString(name), importance)
            channel.setSound(null, null)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    /**
     * Used for the notification's large icon. A null image, or any Image subtype other than
     * ImageRes and ImageUrl, gets the bundled default avatar.
     */
    private fun decodeImage(image: Image?): Bitmap {
        return if (image != null) {
            when (image) {
                is ImageRes -> {
                    BitmapFactory.decodeResource(resources, image.resId)
                }
                is ImageUrl -> {
                    // The URL is opened through the content resolver, so it has to be a URI that
                    // the resolver can open. use closes the stream after decoding.
                    contentResolver.openInputStream(Uri.parse(image.url)).use {
                        BitmapFactory.decodeStream(it)
                    }
                }
                else -> {
                    BitmapFactory.decodeResource(resources, R.drawable.avatar)
                }
            }
        } else {
            BitmapFactory.decodeResource(resources, R.drawable.avatar)
        }
    }

    companion object {
        /**
         * The ongoing id is used only by startCall. An answered incoming call keeps id 102,
         * reusing the incoming notification's slot.
         */
        const val ONGOING_CALL_NOTIFICATION_ID = 101

        const val INCOMING_CALL_NOTIFICATION_ID = 102

        const val ACTION_REGISTER = "ACTION_REGISTER"
        const val ACTION_RECEIVE_CALL = "ACTION_RECEIVE_CALL"
        const val ACTION_CALL_CANCELLED = "ACTION_CALL_CANCELLED"
        const val ACTION_MAKE_CALL = "ACTION_MAKE_CALL"
        const val ACTION_SEND_DIAL = "ACTION_SEND_DIAL"
        const val ACTION_DISCONNECT = "ACTION_DISCONNECT"
        const val ACTION_MUTE = "ACTION_MUTE"
        const val ACTION_USE_SPEAKER = "ACTION_USE_SPEAKER"
        const val ACTION_ANSWER = "ACTION_ANSWER"
        const val ACTION_ACCEPT_CALL = "ACTION_ACCEPT_CALL"
        const val ACTION_REJECT = "ACTION_REJECT"

        const val EXTRA_FCM_TOKEN = "EXTRA_FCM_TOKEN"
        const val EXTRA_CALL_INVITE = "EXTRA_CALL_INVITE"
        const val EXTRA_CANCELLED_CALL_INVITE = "EXTRA_CANCELLED_CALL_INVITE"
        const val EXTRA_PHONE_NUMBER_FROM = "EXTRA_PHONE_NUMBER_FROM"
        const val EXTRA_PHONE_NUMBER_TO = "EXTRA_PHONE_NUMBER_TO"
        const val EXTRA_DIAL = "EXTRA_DIAL"
        const val EXTRA_MUTED = "EXTRA_MUTED"
        const val EXTRA_SPEAKER_ON = "EXTRA_SPEAKER_ON"

        /**
         * This is kept in the companion rather than in the instance, so it is shared by all
         * instances of the service and outlives a single start/stop cycle. Every disconnect and
         * failure path therefore has to clear it, or the next invite would be dropped by
         * onCallPending.
         */
        private var activeCall: Call? = null

        /**
         * Entry point for delivering an incoming invite. The service does the rest asynchronously
         * in onStartCommand.
         */
        fun receiveCall(context: Context, callInvite: CallInvite) {
            val intent = Intent(context, TwilioService::class.java)
            intent.action = ACTION_RECEIVE_CALL
            intent.putExtra(EXTRA_CALL_INVITE, callInvite)

            context.startService(intent)
        }

        /**
         * The cancelled invite is attached to the intent, but onCallCanceled acts on whatever
         * invite is currently stored in the service.
         */
        fun callCanceled(context: Context, cancelledCallInvite: CancelledCallInvite) {
            val intent = Intent(context, TwilioService::class.java)
            intent.action = ACTION_CALL_CANCELLED
            intent.putExtra(EXTRA_CANCELLED_CALL_INVITE, cancelledCallInvite)

            context.startService(intent)
        }
    }
}
