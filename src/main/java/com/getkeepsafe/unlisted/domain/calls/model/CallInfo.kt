/*
 * Wraps the line id that CallsProvider.getCallInfo returns for a phone number.
 */
package com.getkeepsafe.unlisted.domain.calls.model

data class CallInfo(val line_id: Int)
