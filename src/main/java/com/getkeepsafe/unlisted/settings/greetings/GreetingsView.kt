/*
 * Declares what a greetings settings screen must display: its current state, recording timer,
 * countdown, playback progress, upload and download errors, and override or remove confirmations.
 */
package com.getkeepsafe.unlisted.settings.greetings

import com.getkeepsafe.unlisted.base.BaseView

interface GreetingsView : BaseView {
  val state: Int?

  fun showState(@GreetingsPresenter.Companion.GreetingsViewState state: Int)

  fun showRecordingTimer(current: Long, limit: Long, warning: Boolean)

  fun showCountdown(total: Long, current: Long)

  fun showPlayerState(position: Int, total: Int)

  fun showUploadError()

  fun showDownloadError()

  fun showOverrideConfirmDialog()

  fun showRemoveConfirmDialog()
}
