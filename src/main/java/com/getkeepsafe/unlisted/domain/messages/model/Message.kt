/*
 * Adds an id and outgoing and read flags to the shared conversation fields. As a data class, its
 * equality uses all nine constructor values, while ordering still compares sentTime alone.
 */
package com.getkeepsafe.unlisted.domain.messages.model

import java.util.Date

data class Message(
        val id: Long,
        val outgoing: Boolean,
        val read: Boolean,
        override val lineId: Int,
        override val sentTime: Date,
        override val otherPhoneNumber: String,
        override val messageBody: String,
        override val mediaUrl: String?,
        override val mediaContentType: String?
) : ConversationItem(
        lineId,
        sentTime,
        otherPhoneNumber,
        messageBody,
        mediaUrl,
        mediaContentType
)
