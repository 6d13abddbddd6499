/*
 * Turns domain conversation items into chat list rows. A message becomes an outgoing or incoming
 * row based on its outgoing flag, and a queued message becomes a being-sent row.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.domain.messages.model.ConversationItem
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend

fun ConversationItem.toViewModel(): ChatItem = when (this) {
    is Message -> this.toViewModel()
    is MessageToSend -> this.toViewModel()
    else -> throw IllegalStateException()
}

fun Message.toViewModel(): ChatItem {
    return if (this.outgoing) {
        ChatMessageOutgoing(this)
    } else {
        ChatMessageIncoming(this)
    }
}

fun MessageToSend.toViewModel(): ChatMessageBeingSent {
    return ChatMessageBeingSent(this)
}
