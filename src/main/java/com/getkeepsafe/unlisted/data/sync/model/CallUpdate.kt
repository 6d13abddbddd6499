/*
 * One call entry in CallsChanges.updates; start_time stays a raw String and is not parsed here.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class CallUpdate(
    val id: Long,
    val line_id: Int,
    val other_phone_number: String,
    val outgoing: Boolean,
    val duration: Int,
    val status: String,
    val forwarding_line_id: Long,
    val start_time: String,
    val line_disabled: Boolean
)
