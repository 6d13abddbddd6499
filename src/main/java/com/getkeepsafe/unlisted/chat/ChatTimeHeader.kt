/*
 * Defines a chat list item that marks a point in time by a date.
 */
package com.getkeepsafe.unlisted.chat

import java.util.Date

data class ChatTimeHeader(override val sentTime: Date) : ChatItem(sentTime)
