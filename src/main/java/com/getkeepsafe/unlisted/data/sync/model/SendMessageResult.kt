/*
 * Wraps a single MessageUpdate; unlike MessagesResult it does not extend Result.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class SendMessageResult(val message: MessageUpdate)
