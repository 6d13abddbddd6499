/*
 * Wraps one MediaPlayer to play audio files, reporting (position, duration) in milliseconds to the
 * state listener once when playback starts and every 100 ms while it runs. play prepares
 * asynchronously, so the actual start happens in the prepared callback. The completion callback
 * ends the ticker and calls the end listener.
 */
package com.getkeepsafe.unlisted.util

import android.media.MediaPlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class AudioPlayer {
  private val mediaPlayer = MediaPlayer()
  private var onStateUpdate: ((Int, Int) -> Unit)? = null
  private var onEndReached: (() -> Unit)? = null
  private var updateDisposable: Disposable? = null

  /**
   * Set by play and cleared only on completion or stop, so it stays true while paused.
   */
  var isPlaying: Boolean = false
    private set

  fun play(file: String) {
    isPlaying = true
    // reset returns a reused player to the idle state, where setDataSource is allowed.
    mediaPlayer.reset()
    mediaPlayer.setDataSource(file)
    mediaPlayer.setOnPreparedListener {
      mediaPlayer.start()
      onStateUpdate?.invoke(mediaPlayer.currentPosition, mediaPlayer.duration)
    }

    mediaPlayer.prepareAsync()

    mediaPlayer.setOnCompletionListener {
      updateDisposable?.dispose()
      onEndReached?.invoke()
      isPlaying = false
    }

    // Ticks begin at once, before preparation finishes, so early updates report the
    // not-yet-started player.
    startUpdates()
  }

  fun pause() {
    mediaPlayer.pause()
    stopUpdates()
  }

  fun unpause() {
    mediaPlayer.start()
    startUpdates()
  }

  fun stop() {
    mediaPlayer.stop()
    stopUpdates()
    isPlaying = false
  }

  fun seekTo(position: Int) = mediaPlayer.seekTo(position)

  fun release() = mediaPlayer.release()

  fun setOnStateUpdateListener(onStateUpdate: (Int, Int) -> Unit) {
    this.onStateUpdate = onStateUpdate
  }

  fun setOnEndReachedListener(onEndReached: () -> Unit) {
    this.onEndReached = onEndReached
  }

  private fun startUpdates() {
    // Disposing the previous subscription keeps at most one ticker running when play or unpause is
    // called again.
    updateDisposable?.dispose()
    updateDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        onStateUpdate?.invoke(mediaPlayer.currentPosition, mediaPlayer.duration)
      }
  }

  private fun stopUpdates() {
    updateDisposable?.dispose()
    updateDisposable = null
  }
}
