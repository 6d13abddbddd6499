/*
 * Downloads the voicemail recording to a fixed file, prepares the MediaPlayer on it and starts
 * playback automatically once preparation finishes. It connects the listener's callbacks to
 * play/pause, seek, retry and loudspeaker toggling, and pushes playback state back through the
 * listener. While audio plays, a 50 ms interval keeps the listener's state current. The owner must
 * call dispose() to stop playback, clear the callbacks and cancel both subscriptions.
 */
package com.getkeepsafe.unlisted.voicemail

import android.media.AudioManager
import android.media.MediaPlayer

import com.getkeepsafe.unlisted.domain.downloader.DownloadRepository
import com.getkeepsafe.unlisted.domain.downloader.DownloadStatus
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

class VoicemailPlayer(private val voicemail: Voicemail,
                      private val listener: VoicemailPlayerListener,
                      private val downloadRepository: DownloadRepository,
                      private val mediaPlayer: MediaPlayer,
                      voicemailFolder: File,
                      private val audioManager: AudioManager) {
    /**
     * Download subscription; each startDownload call replaces it.
     */
    private var sub: Disposable? = null
    /**
     * Interval subscription that runs only while playing; it is disposed on pause, on completion
     * and in dispose().
     */
    private var timer: Disposable? = null
    /**
     * The path is the same on every download, so a retry overwrites the previous file.
     */
    private val filename: String = File(voicemailFolder, "voicemail.wav").absolutePath

    init {
        startDownload()

        // Matches the audio mode to the current speakerphone state (on gives MODE_NORMAL, off
        // gives MODE_IN_COMMUNICATION), the same pairing the loudspeaker toggle uses.
        if (audioManager.isSpeakerphoneOn)
            audioManager.mode = AudioManager.MODE_NORMAL
        else
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // Wire up the media player
        mediaPlayer.setOnPreparedListener {
            // Fires after prepareAsync completes, so a freshly loaded voicemail starts playing
            // without a click.
            play()
        }

        mediaPlayer.setOnCompletionListener {
            // The final update reports isPlaying false and the end position before the ticking
            // timer is stopped.
            updateViewState()
            timer?.dispose()
        }

        // Wire up the listener
        listener.onPlayButtonClicked = {
            if (mediaPlayer.isPlaying) pause()
            else play()
        }

        // The value is in milliseconds because the view sets the seekbar max to the duration, so
        // it goes straight to seekTo.
        listener.onSeek = {
            mediaPlayer.seekTo(it)
        }

        listener.onRetryButtonClicked = {
            startDownload()
        }

        listener.onLoudspeakerClicked = {
            if (audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = false
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                audioManager.isSpeakerphoneOn = true
                audioManager.mode = AudioManager.MODE_NORMAL
            }

            listener.setLoudspeakerOn(audioManager.isSpeakerphoneOn)
        }

        listener.setLoudspeakerOn(audioManager.isSpeakerphoneOn)
    }

    private fun startDownload() {
        listener.showLoading()

        // Dropping the earlier download first keeps a retry from leaving two subscriptions driving
        // the player.
        sub?.dispose()
        sub = downloadRepository.downloadFile(voicemail.recordingUrl, filename)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            listener.showLoadError()
                        },
                        onNext = { status ->
                            if (status == DownloadStatus.COMPLETED) {
                                // reset() returns MediaPlayer to its idle state, which
                                // setDataSource requires when a source was already set, for
                                // example after a retry.
                                mediaPlayer.reset()
                                mediaPlayer.setDataSource(filename)
                                mediaPlayer.prepareAsync()

                                listener.showLoadSuccess()
                                updateViewState()
                            } else {
                                // Any emitted status other than COMPLETED is shown as a failure.
                                listener.showLoadError()
                            }
                        }
                )
    }

    private fun play() {
        mediaPlayer.start()

        // Schedule a timer to update the view state every 50ms
        timer?.dispose()
        // The previous timer was disposed just above, so repeated play calls keep a single
        // interval. observeOn moves each tick to the main thread for view updates.
        timer = Observable.interval(50L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateViewState()
                }

        // Called on every start, including resumes after pause or seek-drag.
        listener.setHeard()
    }

    private fun pause() {
        mediaPlayer.pause()

        timer?.dispose()
        updateViewState()
    }

    private fun updateViewState() {
        listener.setState(mediaPlayer.isPlaying, mediaPlayer.currentPosition, mediaPlayer.duration)
    }

    /**
     * Be sure to call dispose() when we're done with the player to
     * clean up dangling references.
     */
    fun dispose() {
        mediaPlayer.stop()

        // With the callbacks cleared, the view's click handlers become no-ops and the view no
        // longer holds lambdas that capture this player.
        listener.onPlayButtonClicked = null
        listener.onSeek = null
        listener.onRetryButtonClicked = null
        listener.onLoudspeakerClicked = null

        sub?.dispose()
        sub = null
        timer?.dispose()
        timer = null
    }
}
