/*
 * Room row queuing an outgoing message. id is null until Room assigns one on insert, and status
 * stores SendStatus as an integer.
 */
package com.getkeepsafe.unlisted.data.messages.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class MessageToSendEntity(
        @PrimaryKey(autoGenerate = true) val id: Long?,
        val created: Long,
        val lineId: Int,
        val phoneNumber: String,
        val messageBody: String,
        val mediaUrl: String?,
        val mediaContentType: String?,
        val status: Int
)
