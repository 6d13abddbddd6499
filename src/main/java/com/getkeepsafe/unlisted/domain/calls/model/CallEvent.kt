/*
 * Carries one call-state update that CallsProvider relays to its event subscribers.
 */
package com.getkeepsafe.unlisted.domain.calls.model

data class CallEvent(val lineId: Int?, val from: String?, val to: String?, val isOutgoing: Boolean, val status: CallStatus, val muted: Boolean, val speaker: Boolean)
