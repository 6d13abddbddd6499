/*
 * Screen contract the presenter drives: caller line and contact display, permission warning, mute,
 * speaker and disconnect button states, and dial keypad visibility with the dialed keys.
 */
package com.getkeepsafe.unlisted.calls.ongoing

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface OngoingCallView : BaseView {
  fun showLine(line: Line)
  fun showContact(contact: String, avatar: Image?)
  fun showAudioRecordPermissionWarning()

  fun setMuteButtonSelected(selected: Boolean)
  fun setSpeakerButtonSelected(selected: Boolean)
  fun setDisconnectButtonEnabled(enabled: Boolean)

  fun showDialKeyboard(visible: Boolean)
  fun showDialedKeys(keys: String)
}
