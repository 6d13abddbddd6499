/*
 * Wraps a received Message as a chat item; hasImage needs a media URL and an image content type.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.domain.messages.model.Message

open class ChatMessage(open val message: Message) : ChatItem(message.sentTime) {
  val hasImage: Boolean
    get() = message.mediaUrl != null &&
        message.mediaContentType != null && message.mediaContentType!!.startsWith("image")
}
