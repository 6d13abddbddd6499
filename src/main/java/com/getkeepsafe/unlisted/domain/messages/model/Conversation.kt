package com.getkeepsafe.unlisted.domain.messages.model

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import java.util.Date

/**
 * Provides information about messages from a conversation.
 *
 * @property lineId the id of the line that the conversation is taking place on
 * @property otherPhoneNumber the phone number of the other party
 * @property contact the contact for the number, if it can be resolved
 * @property read whether or not the last message in the conversation has been read
 * @property lastMessageBody the body of the last message in the conversation
 * @property lastMessageTime the time the last message in the conversation was sent
 * @property lastMessageOutgoing whether or not the last message in the conversation is outgoing
 */
data class Conversation(
        val lineId: Int,
        val otherPhoneNumber: String,
        val contact: Contact?,
        val read: Boolean,
        val lastMessageBody: String,
        val lastMessageTime: Date,
        val lastMessageOutgoing: Boolean
)
