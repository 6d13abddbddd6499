package com.getkeepsafe.unlisted.domain.messages.model

import java.util.Date

/**
 * Shares sentTime ordering with Message, so pending and delivered items can be sorted together in
 * one conversation list.
 */
data class MessageToSend(
        override val lineId: Int,
        override val sentTime: Date,
        override val otherPhoneNumber: String,
        override val messageBody: String,
        override val mediaUrl: String?,
        override val mediaContentType: String?,

        /**
         * The status that the message is in.
         *
         * @property status the status that the message is in
         */
        val status: SendStatus
) : ConversationItem(
        lineId,
        sentTime,
        otherPhoneNumber,
        messageBody,
        mediaUrl,
        mediaContentType
)
