/*
 * Holds one voicemail record; no field is nullable, so every value must be supplied.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class VoicemailUpdate(
    val id: Long,
    val line_id: Int,
    val from_number: String,
    val duration: Int,
    val recording_time: String,
    val recording_url: String,
    val isnew: Boolean
)
