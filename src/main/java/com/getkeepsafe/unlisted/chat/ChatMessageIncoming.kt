/*
 * Chat item for an incoming Message, with data-class equality on message.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.domain.messages.model.Message

data class ChatMessageIncoming(override val message: Message) : ChatMessage(message)
