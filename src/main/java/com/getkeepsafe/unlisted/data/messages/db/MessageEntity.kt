/*
 * Room row for one message, keyed by an id it is given rather than one generated by Room. The two
 * var flags hold local state set through MessageDao, while the other columns come from the sync
 * payload.
 */
package com.getkeepsafe.unlisted.data.messages.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class MessageEntity(
        @PrimaryKey val id: Long,
        val lineId: Int,
        val outgoing: Boolean,
        val otherPhoneNumber: String,
        val sentTime: Long,
        val messageBody: String,
        val read: Boolean,
        val mediaUrl: String?,
        val mediaContentType: String?,
        var toDelete: Boolean,
        var markRead: Boolean)
