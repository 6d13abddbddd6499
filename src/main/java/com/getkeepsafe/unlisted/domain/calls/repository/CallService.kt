/*
 * Declares operations for registering a push token and for placing, answering, ending and
 * adjusting a call.
 */
package com.getkeepsafe.unlisted.domain.calls.repository

interface CallService {
  fun register(fcmToken: String)
  fun startCall(numberFrom: String, numberTo: String)
  fun reject()
  fun answer()
  fun disconnect()
  fun sendDial(dial: String)
  fun setMuted(muted: Boolean)
  fun setSpeaker(speaker: Boolean)
  fun acceptCall()
}
