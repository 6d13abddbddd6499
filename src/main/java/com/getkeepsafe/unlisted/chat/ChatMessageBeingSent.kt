/*
 * Wraps a MessageToSend as a chat item; hasImage requires a media URL and a content type starting
 * with "image".
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend

open class ChatMessageBeingSent(open val message: MessageToSend) : ChatItem(message.sentTime) {
  val hasImage: Boolean
    get() = message.mediaUrl != null &&
        message.mediaContentType != null && message.mediaContentType!!.startsWith("image")
}
