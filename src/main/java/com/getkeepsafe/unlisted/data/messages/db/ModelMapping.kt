/*
 * Maps between sync payloads, Room rows and domain models. A MessageUpdate becomes a MessageEntity
 * with both local flags cleared. Each entity converts to its domain type, turning stored epoch
 * milliseconds back into Date.
 */
package com.getkeepsafe.unlisted.data.messages.db

import com.getkeepsafe.unlisted.data.sync.model.MessageUpdate
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.domain.util.time.DateTimeParser

import java.util.Date

fun MessageUpdate.asEntity() = MessageEntity(
        id,
        line_id,
        outgoing,
        other_phone_number,
        DateTimeParser.parse(sent_time).time,
        message_body,
        read,
        media_url,
        media_content_type,
        false,
        false)

/**
 * The domain message counts as read once either the synced read flag or the local markRead flag is
 * true.
 */
fun MessageEntity.asDomain() = Message(
        id,
        outgoing,
        read || markRead,
        lineId,
        Date(sentTime),
        otherPhoneNumber,
        messageBody,
        mediaUrl,
        mediaContentType)

/**
 * The row id is not passed on, so the resulting MessageToSend holds no key back to its queue row.
 */
fun MessageToSendEntity.asDomain() = MessageToSend(
        lineId,
        Date(created),
        phoneNumber,
        messageBody,
        mediaUrl,
        mediaContentType,
        SendStatus.fromInt(status)
)
