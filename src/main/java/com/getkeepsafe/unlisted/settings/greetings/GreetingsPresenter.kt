/*
 * Drives the voicemail greeting screen for one line: it decides whether the locally cached
 * greeting is current, downloads it when stale, or waits on an upload already running. It also
 * runs recording: permissions, then a countdown, then a timed recording, then review and upload.
 * It plays either the saved greeting or the fresh recording, and removes the greeting on request.
 * The hasGreetings flag, the two file paths, the two timer disposables and stateBeforePlay are
 * shared by all handlers. onStart wires the player listeners, and recording only begins once
 * onRecordCountdownReady is called after onRecordButtonClick.
 */
package com.getkeepsafe.unlisted.settings.greetings

import androidx.annotation.IntDef
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.downloader.DownloadRepository
import com.getkeepsafe.unlisted.domain.downloader.DownloadStatus
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository
import com.getkeepsafe.unlisted.domain.util.Environment
import com.getkeepsafe.unlisted.domain.voicemails.GreetingType
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsProvider
import com.getkeepsafe.unlisted.util.AudioPlayer
import com.getkeepsafe.unlisted.util.AudioRecorder
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * lineId picks both the cached greeting file name and the preference key that remembers which
 * remote URL that file was taken from.
 */
class GreetingsPresenter(
    val lineId: Int,
    val audioRecorder: AudioRecorder,
    val audioPlayer: AudioPlayer,
    val voicemailsProvider: VoicemailsProvider,
    val linesProvider: LinesProvider,
    val environment: Environment,
    val downloadRepository: DownloadRepository,
    val permissions: Permissions,
    val userPrefsRepository: UserPrefsRepository): Presenter<GreetingsView>() {
    companion object {
        const val STATE_DEFAULT = 0
        const val STATE_PLAYER = 1
        const val STATE_PLAYER_DISABLED = 2
        const val STATE_PLAYER_STOPPED = 3
        const val STATE_PLAYER_PLAYING = 4
        const val STATE_RECORDING = 5
        const val STATE_RECORDING_COUNTDOWN = 6
        const val STATE_UPLOADING = 7
        const val STATE_DOWNLOADING = 8
        const val STATE_REVIEW = 9

        /**
         * The countdown is 3 seconds and recordings stop at 60 seconds; the timer warning shows
         * once 15 or fewer seconds remain, that is from second 45.
         */
        private const val RECORD_COUNTDOWN_SECONDS = 3L
        private const val RECORD_LIMIT_SECONDS = 60L
        private const val RECORD_LIMIT_WARNING_SECONDS = 15L

        private const val DIR_GREETINGS = "greetings"
        private const val KEY_GREETINGS_URL = "GREETINGS_URL_"

        /**
         * Lets lint check that Int values annotated with GreetingsViewState are one of the ten
         * state constants.
         */
        @Retention(AnnotationRetention.RUNTIME)
        @IntDef(STATE_DEFAULT, STATE_PLAYER, STATE_PLAYER_DISABLED, STATE_PLAYER_STOPPED, STATE_PLAYER_PLAYING,
                STATE_RECORDING, STATE_RECORDING_COUNTDOWN, STATE_UPLOADING, STATE_DOWNLOADING, STATE_REVIEW)
        annotation class GreetingsViewState
    }

    private var greetingsFile = File(environment.getPrivateDir(DIR_GREETINGS), "greetings_${lineId}.wav").absolutePath
    /**
     * One recording file is shared by every line and is overwritten by each new recording; a
     * successful upload copies it into the per-line greetingsFile.
     */
    private var recordingFile = File(environment.getPrivateDir(DIR_GREETINGS), "greetings_record.wav").absolutePath

    private var hasGreetings = false
    private var recordCountdown: Disposable? = null
    private var recordCounter: Disposable? = null
    /**
     * Holds the view state from when playback began, so pausing or reaching the end returns there;
     * null falls back to STATE_PLAYER_STOPPED.
     */
    private var stateBeforePlay: Int? = null

    override fun onStart() {
        super.onStart()

        // firstOrError uses only the first emitted line, so later changes to the line are not
        // reflected until the next start.
        disposables.add(linesProvider.getLine(lineId).firstOrError().subscribeInBackground {
            setLine(it.line)
        })

        // Listeners are set on every start, since onStop stops and releases the player.
        audioPlayer.setOnStateUpdateListener { position, duration ->
            view?.showPlayerState(position, duration)
        }
        audioPlayer.setOnEndReachedListener {
            // Fallback to previous state
            view?.showState(stateBeforePlay ?: STATE_PLAYER_STOPPED)
            view?.showPlayerState(0, 0)
        }
        view?.showPlayerState(0, 0)
    }

    private fun setLine(line: Line) {
        hasGreetings = line.greetingUrl != null

        // An upload already in progress takes priority over the cached and remote greeting checks.
        if (voicemailsProvider.isUploading()) {
            uploadInProgress()
        } else if (hasGreetings) {
            // A missing key becomes an empty string, which never equals a non-null greetingUrl, so
            // the greeting is downloaded; a stored URL from an older greeting also mismatches and
            // forces a fresh download.
            val url = userPrefsRepository.getString("$KEY_GREETINGS_URL$lineId") ?: ""
            if (environment.fileExists(greetingsFile) && url == line.greetingUrl) {
                view?.showState(STATE_PLAYER_STOPPED)
            } else {
                view?.showState(STATE_DOWNLOADING)
                downloadGreeting(line.greetingUrl!!)
            }
        } else {
            view?.showState(STATE_DEFAULT)
        }
    }

    private fun uploadInProgress() {
        view?.showState(STATE_UPLOADING)

        // The emitted value is stored as the greeting URL and the recording is copied locally, so
        // a later setLine finds a matching file and skips the download.
        voicemailsProvider.waitForUpload().subscribeInBackground({
            hasGreetings = true
            environment.copyFile(recordingFile, greetingsFile)
            userPrefsRepository.putString("$KEY_GREETINGS_URL$lineId", it)
            view?.showState(STATE_PLAYER_STOPPED)
        }, {
            // On failure the screen returns to the stopped player if a greeting exists, otherwise
            // to the disabled player.
            view?.showState(if (hasGreetings) STATE_PLAYER_STOPPED else STATE_PLAYER_DISABLED)
            view?.showUploadError()
            Timber.e(it)
        })
    }

    fun onRecordButtonClick() {
        // Record audio is requested first and write storage only after it is granted; denying
        // either leaves the state unchanged.
        disposables.add(permissions.requestPermission(Permission.RECORD_AUDIO).subscribe {
            if (it == PermissionStatus.GRANTED) {
                disposables.add(permissions.requestPermission(Permission.WRITE_EXTERNAL_STORAGE).subscribe {
                    if (it == PermissionStatus.GRANTED) {
                        // The full count of 3 is shown before onRecordCountdownReady starts
                        // ticking.
                        view?.showCountdown(RECORD_COUNTDOWN_SECONDS, RECORD_COUNTDOWN_SECONDS)
                        view?.showState(STATE_RECORDING_COUNTDOWN)
                    }
                })
            }
        })
    }

    fun onOverrideConfirmClick() {
        audioPlayer.stop()
        view?.showPlayerState(0, 0)
        view?.showState(STATE_UPLOADING)
        // The upload sends the path reported by the recorder, while the local copy below is taken
        // from recordingFile.
        val filePath: String = audioRecorder.getFilePath()
        disposables.add(
                voicemailsProvider.uploadVoicemailGreeting(lineId, filePath).subscribeInBackground({
            hasGreetings = true
            environment.copyFile(recordingFile, greetingsFile)
            userPrefsRepository.putString("$KEY_GREETINGS_URL$lineId", it)
            view?.showState(STATE_PLAYER_STOPPED)
        }, {
            view?.showState(if (hasGreetings) STATE_PLAYER_STOPPED else STATE_PLAYER_DISABLED)
            view?.showUploadError()
            Timber.e(it)
        }))
    }

    fun onAcceptButtonClick() {
        // An existing greeting needs a confirmation before it is replaced; with none, the upload
        // starts at once.
        if (hasGreetings) {
            view?.showOverrideConfirmDialog()
        } else {
            onOverrideConfirmClick()
        }
    }

    fun onRejectButtonClick() {
        // Rejecting only resets the player and state; recordingFile stays on disk until the next
        // recording overwrites it.
        audioPlayer.stop()
        view?.showPlayerState(0, 0)
        view?.showState(if (hasGreetings) STATE_PLAYER_STOPPED else STATE_PLAYER_DISABLED)
    }

    private fun startRecording() {
        audioRecorder.startRecording(recordingFile)

        view?.showRecordingTimer(0, RECORD_LIMIT_SECONDS, false)
        recordCounter = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // interval emits 0, 1, 2 and so on; at tick 44 secondsDone is 45 and
                    // secondsLeft is 15, so the warning turns on, and at tick 59 secondsDone
                    // reaches 60 and recording stops.
                    val secondsDone = it + 1
                    val secondsLeft = RECORD_LIMIT_SECONDS - secondsDone
                    // The warning is on for the last RECORD_LIMIT_WARNING_SECONDS seconds.
                    view?.showRecordingTimer(secondsDone, RECORD_LIMIT_SECONDS, secondsLeft <= RECORD_LIMIT_WARNING_SECONDS)
                    if (secondsDone >= RECORD_LIMIT_SECONDS) {
                        // Stopping from inside the tick disposes this same subscription, so no
                        // further ticks arrive.
                        onRecordStopClick()
                    }
                }
    }

    fun onRecordStopClick() {
        recordCounter?.dispose()
        recordCounter = null

        audioRecorder.stopRecording()
        view?.showPlayerState(0, 0)
        view?.showState(STATE_REVIEW)
    }

    fun onRecordCancelClick() {
        // Only the countdown is disposed here, and the state returns to whichever player fits
        // hasGreetings.
        recordCountdown?.dispose()
        recordCountdown = null
        view?.showState(if (hasGreetings) STATE_PLAYER_STOPPED else STATE_PLAYER_DISABLED)
    }

    fun onGreetingTypeClick(type: GreetingType) {
        view?.showPlayerState(0, 0)
        // Choosing DEFAULT with a greeting asks for confirmation; without one,
        // onRemoveConfirmClick only shows STATE_DEFAULT, as there is nothing to remove.
        if (type == GreetingType.DEFAULT) {
            if (hasGreetings) {
                view?.showRemoveConfirmDialog()
            } else {
                onRemoveConfirmClick()
            }
        } else {
            view?.showState(STATE_PLAYER_DISABLED)
        }
    }

    fun onRemoveConfirmClick() {
        view?.showState(STATE_DEFAULT)
        // The flag is cleared before the removal request completes; a failing request sets it
        // again and shows the kept greeting.
        if (hasGreetings) {
            hasGreetings = false
            disposables.add(voicemailsProvider.removeVoicemailGreeting(lineId).subscribeInBackground({}, {
                hasGreetings = true
                view?.showState(STATE_PLAYER_STOPPED)
                Timber.e(it)
            }))
        }
    }

    fun onPlayClick() {
        // The state is read before showState below replaces it with STATE_PLAYER_PLAYING.
        stateBeforePlay = view?.state
        view?.showState(STATE_PLAYER_PLAYING)
        // When the player reports isPlaying it is resumed, not restarted from a file.
        if (audioPlayer.isPlaying) {
            audioPlayer.unpause()
        } else {
            // Only playback started from STATE_REVIEW plays the new recording; any other state,
            // including null, plays the saved greeting.
            if (stateBeforePlay == null || stateBeforePlay != STATE_REVIEW) {
                audioPlayer.play(greetingsFile)
            } else {
                audioPlayer.play(recordingFile)
            }
        }
    }

    fun onPauseClick() {
        audioPlayer.pause()
        view?.showState(stateBeforePlay ?: STATE_PLAYER_STOPPED)
    }

    fun onPlayerSeek(position: Int) {
        audioPlayer.seekTo(position)
    }

    fun onRecordCountdownReady() {
        // A previous countdown is disposed first so two countdowns never tick at once.
        recordCountdown?.dispose()
        recordCountdown = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .startWith(-1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // startWith(-1) gives an immediate first tick: -1 gives 3, then 0 gives 2, 1
                    // gives 1 and 2 gives 0, which starts recording about three seconds later.
                    val timeLeft = RECORD_COUNTDOWN_SECONDS - it - 1
                    view?.showCountdown(RECORD_COUNTDOWN_SECONDS, timeLeft)
                    if (timeLeft == 0L) {
                        recordCountdown?.dispose()
                        view?.showState(STATE_RECORDING)
                        startRecording()
                    }
                }
    }

    override fun onStop() {
        super.onStop()
        // Disposing both timers keeps ticks from reaching the recorder or view after the screen
        // stops.
        audioRecorder.cancelRecording()
        audioPlayer.stop()
        audioPlayer.release()
        recordCountdown?.dispose()
        recordCounter?.dispose()
    }

    private fun downloadGreeting(url: String) {
        // The URL is saved only on COMPLETED, so an interrupted download mismatches on the next
        // start and is retried; on ERROR the state is left as the caller set it, and other
        // statuses are ignored.
        disposables.add(downloadRepository.downloadFile(url, greetingsFile, true).subscribeInBackground {
            if (it == DownloadStatus.COMPLETED) {
                userPrefsRepository.putString("$KEY_GREETINGS_URL$lineId", url)
                view?.showState(STATE_PLAYER_STOPPED)
            } else if (it == DownloadStatus.ERROR) {
                view?.showDownloadError()
            }
        })
    }
}
