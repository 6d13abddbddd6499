/*
 * Chat item for an outgoing Message; OutgoingMessageRenderer casts items to this type.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.domain.messages.model.Message

data class ChatMessageOutgoing(override val message: Message) : ChatMessage(message)
