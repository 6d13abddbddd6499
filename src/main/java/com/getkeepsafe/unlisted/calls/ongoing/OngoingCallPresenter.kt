/*
 * Drives the ongoing-call screen from a stream of call events. onStart subscribes to that stream,
 * and each event refreshes the line, contact, mute and speaker state, then either enables
 * disconnect or closes the screen. Click handlers toggle the local flags, show them on the view
 * and forward them to the calls provider. Line and contact lookups rerun only when their number
 * changes, and every subscription is added to the inherited disposables.
 */
package com.getkeepsafe.unlisted.calls.ongoing

import android.util.Log

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.calls.model.CallEvent
import com.getkeepsafe.unlisted.domain.calls.model.CallStatus
import com.getkeepsafe.unlisted.domain.calls.provider.CallsProvider
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.rxkotlin.subscribeBy

import timber.log.Timber

class OngoingCallPresenter(
    private val navigator: Navigator,
    private val callsProvider: CallsProvider,
    private val linesProvider: LinesProvider,
    private val contactsProvider: ContactsProvider,
    private val permissions: Permissions
) : Presenter<OngoingCallView>() {
  /**
   * Last numbers looked up, so that repeated events with the same number start no new lookup.
   */
  private var numberFrom: String? = null
  private var numberTo: String? = null
  private var contact: Contact? = null
  /**
   * Local copies of the audio state, overwritten by every call event.
   */
  private var speaker = false
  private var muted = false

  override fun onStart() {
    // Disconnect stays disabled until an ONGOING event enables it.
    view?.setDisconnectButtonEnabled(false)
    view?.setMuteButtonSelected(muted)
    view?.setSpeakerButtonSelected(speaker)

    val disposable = callsProvider.getCallEvents()
        .subscribeBy { event ->
          Log.i("DEBUG", "CALL EVENT " + event.status)
          updateCallState(event)
        }

    disposables.add(disposable)
  }

  fun requestAudioPermission() {
    // GRANTED accepts the call and DENIED shows the warning; any other status does nothing.
    val disposable = permissions.requestPermission(Permission.RECORD_AUDIO)
        .subscribeBy { status ->
          if (status == PermissionStatus.GRANTED) {
            callsProvider.acceptCall()
          } else if (status == PermissionStatus.DENIED) {
            view?.showAudioRecordPermissionWarning()
          }
        }

    disposables.add(disposable)
  }

  fun onAudioRecordWarningTryAgainClick() {
    requestAudioPermission()
  }

  fun onAudioRecordWarningDenyClick() {
    // Rejects the call before closing, so the screen does not leave a pending call behind.
    callsProvider.reject()
    navigator.closeCurrent()
  }

  fun onDisconnectClick() {
    // Stays disabled until a later ONGOING event; the screen closes when ENDED or FAILED arrives.
    view?.setDisconnectButtonEnabled(false)
    callsProvider.disconnect()
  }

  fun onMuteClick() {
    // A later event's muted value replaces this toggle, so the provider's state wins.
    muted = !muted
    view?.setMuteButtonSelected(muted)
    callsProvider.setMuted(muted)
  }

  fun onDialClick() {
    view?.showDialKeyboard(true)
    view?.showDialedKeys(callsProvider.getDialedKeys())
  }

  fun onSpeakerClick() {
    speaker = !speaker
    view?.setSpeakerButtonSelected(speaker)
    callsProvider.setSpeaker(speaker)
  }

  fun onCloseDialClick() {
    view?.showDialKeyboard(false)
  }

  fun onDialKeyPressed(key: String) {
    // An empty key sends nothing but still refreshes the shown keys.
    if (key.isNotEmpty()) {
      callsProvider.sendDial(key)
    }

    view?.showDialedKeys(callsProvider.getDialedKeys())
  }

  private fun updateCallState(event: CallEvent) {
    val from = event.from
    if (from != null) {
      updateLine(from)
    }

    val to = event.to
    if (to != null) {
      updateContact(to)
    }

    // Applied on every event, whether or not the values changed.
    updateMuted(event.muted)
    updateSpeaker(event.speaker)

    when (event.status) {
      CallStatus.ONGOING -> {
        view?.setDisconnectButtonEnabled(true)
      }

      // Both end states close the screen; any other non-ONGOING status leaves it as is.
      CallStatus.ENDED, CallStatus.FAILED -> {
        Log.i("DEBUG", "CALL ENDED OR FAILED, CLOSE")
        navigator.closeCurrent()
      }

      else -> {
        /* do nothing */
      }
    }
  }

  private fun updateMuted(muted: Boolean) {
    this.muted = muted
    view?.setMuteButtonSelected(muted)
  }

  private fun updateSpeaker(speaker: Boolean) {
    this.speaker = speaker
    view?.setSpeakerButtonSelected(speaker)
  }

  private fun updateLine(numberFrom: String) {
    // For example, two events from the same number start findLine only once.
    if (numberFrom != this.numberFrom) {
      this.numberFrom = numberFrom

      val disposable = linesProvider.findLine(numberFrom)
          .subscribeInBackground { line -> view?.showLine(line) }

      disposables.add(disposable)
    }
  }

  private fun updateContact(numberTo: String) {
    if (numberTo != this.numberTo) {
      this.numberTo = numberTo

      // numberTo is recorded before the result arrives, so a failed lookup is only logged and is
      // not retried for that number.
      val disposable = contactsProvider.getContact(numberTo)
          .subscribeBy(
              onSuccess = {
                this.contact = it
                view?.showContact(
                    PhoneNumberUtil.formatContactNumber(it, numberTo), it.avatar)
              },

              onError = { Timber.e(it, "Error getting line") })

      disposables.add(disposable)
    }
  }
}
