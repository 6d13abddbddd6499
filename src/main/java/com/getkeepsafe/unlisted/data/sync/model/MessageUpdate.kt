/*
 * Describes one message on a line; only media_url and media_content_type may be null.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class MessageUpdate(
        val id: Long,
        val line_id: Int,
        val outgoing: Boolean,
        val other_phone_number: String,
        val sent_time: String,
        val message_body: String,
        val read: Boolean,
        val media_url: String?,
        val media_content_type: String?)
