/*
 * Backs the messaging domain with a local database. Reads are Observables that re-query the
 * message DAO each time ModelUpdates emits for one change kind. Writes are Completables that
 * change rows, then notify the kinds those reads listen for: MESSAGE_TO_SEND and CONVERSATION
 * after a send, MESSAGE and CONVERSATION after a delete. Sends insert an outgoing row with SENDING
 * status and track an analytics event. Deletes call markToDelete, and every read of stored
 * messages leaves out rows whose toDelete flag is set.
 */
package com.getkeepsafe.unlisted.data.messages.repository

import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.messages.db.MessageToSendEntity
import com.getkeepsafe.unlisted.data.messages.db.asDomain
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEventProperties
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.messages.model.ConversationItem
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.domain.messages.repository.MessagesRepository

import io.reactivex.Completable
import io.reactivex.Observable

class UnlistedMessagesRepository(
        unlistedDatabase: UnlistedDatabase,
        private val analytics: Analytics
) : MessagesRepository {

    /**
     * Taken once at construction; every read and write in this class goes through this DAO.
     */
    private val messagesDao = unlistedDatabase.messageDao()
    private val linesDao = unlistedDatabase.linesDao()

    /**
     * Each CONVERSATION change re-reads both tables, so a send or delete must notify CONVERSATION
     * or an open conversation keeps showing stale rows. Here and below, messages marked toDelete
     * are left out, since the queries do not filter on that flag.
     */
    override fun getConversation(lineId: Int, phoneNumber: String): Observable<List<ConversationItem>> {
        return ModelUpdates.listenForChanges(ModelChange.CONVERSATION)
            .map {
                // Pending outgoing rows come first, then stored messages in the order the DAO
                // returns them. Nothing is sorted here, so any time ordering must come from the
                // queries or the caller.
                val messages = mutableListOf<ConversationItem>()
                messages.addAll(messagesDao.getMessagesToSendForConversation(lineId, phoneNumber).map { it.asDomain() })
                messages.addAll(messagesDao.getForConversation(lineId, phoneNumber).filter { !it.toDelete }.map { it.asDomain() })
                messages
            }
    }

    /**
     * Each MESSAGE emission re-reads the whole table and filters it in memory, so the cost grows
     * with the number of stored messages.
     */
    override fun getMessages(): Observable<List<Message>> {
        return ModelUpdates.listenForChanges(ModelChange.MESSAGE)
            .map { messagesDao.getAll().filter { !it.toDelete }.map { it.asDomain() } }
    }

    override fun getMessages(lineId: Int): Observable<List<Message>> {
        return ModelUpdates.listenForChanges(ModelChange.MESSAGE)
            .map { messagesDao.getForLine(lineId).filter { !it.toDelete }.map { it.asDomain() } }
    }

    override fun getMessages(lineId: Int, phoneNumber: String): Observable<List<Message>> {
        return ModelUpdates.listenForChanges(ModelChange.MESSAGE)
            .map { messagesDao.getForConversation(lineId, phoneNumber).filter { !it.toDelete }.map { it.asDomain() } }
    }

    override fun getUnreadMessagesCount(lineId: Int): Observable<Int> {
        return ModelUpdates.listenForChanges(ModelChange.MESSAGE)
            // A message read here but not yet pushed (markRead) is read, as the domain model has it.
            .map { messagesDao.getUnread(lineId).count { !it.markRead } }
    }

    /**
     * A one-shot read on the caller's thread, with the same filter as the count above, so the two
     * agree. With 3 unread rows of which 1 has markRead set, the count is 2 and this list has 2
     * entries.
     */
    override fun getUnread(lineId: Int): List<Message> {
        return messagesDao.getUnread(lineId).filter { !it.markRead }.map { it.asDomain() }
    }

    override fun sendTextMessage(lineId: Int, toNumber: String, message: String): Completable {
        // fromCallable defers the insert until subscription and runs it on the subscribing
        // scheduler. If nothing subscribes, no row is written.
        return Completable.fromCallable {
            // The new row starts as SENDING, with created in milliseconds since the epoch.
            messagesDao.insert(
                    MessageToSendEntity(
                            id = null,
                            created = System.currentTimeMillis(),
                            lineId = lineId,
                            phoneNumber = toNumber,
                            messageBody = message,
                            mediaUrl = null,
                            mediaContentType = null,
                            status = SendStatus.SENDING.asInt()
                    )
            )
            // Tracked only after the insert returns. If the insert throws, no event is recorded
            // and the Completable errors.
            analytics.track(AnalyticsEvents.MESSAGE,
                    "direction" to "outbound",
                    "amount" to 1,
                    "type" to "text",
                    AnalyticsEventProperties.BILLING_TYPE to AnalyticsEventProperties.BILLING_TYPE_METERED
            )
        }
                .doOnComplete {
                    // doOnComplete runs only on success, so a failed insert notifies no one. Both
                    // kinds are needed: getMessagesToSend listens on MESSAGE_TO_SEND, and
                    // getConversation listens on CONVERSATION.
                    ModelUpdates.notifyChange(ModelChange.MESSAGE_TO_SEND)
                    ModelUpdates.notifyChange(ModelChange.CONVERSATION)
                }
    }

    override fun sendImage(
            lineId: Int,
            toNumber: String,
            filename: String,
            contentType: String
    ): Completable {
        return Completable.fromCallable {
            // An image send stores an empty body and puts the filename and its content type in the
            // media fields.
            messagesDao.insert(
                    MessageToSendEntity(
                            id = null,
                            created = System.currentTimeMillis(),
                            lineId = lineId,
                            phoneNumber = toNumber,
                            messageBody = "",
                            mediaUrl = filename,
                            mediaContentType = contentType,
                            status = SendStatus.SENDING.asInt()
                    )
            )
            analytics.track(AnalyticsEvents.MESSAGE,
                    "direction" to "outbound",
                    "amount" to 1,
                    "type" to "image",
                    AnalyticsEventProperties.BILLING_TYPE to AnalyticsEventProperties.BILLING_TYPE_METERED
            )
        }
                .doOnComplete {
                    ModelUpdates.notifyChange(ModelChange.MESSAGE_TO_SEND)
                    ModelUpdates.notifyChange(ModelChange.CONVERSATION)
                }
    }

    /**
     * Listens only on MESSAGE_TO_SEND, so it re-queries after sends but not after deletes, which
     * notify other kinds.
     */
    override fun getMessagesToSend(lineId: Int, phoneNumber: String): Observable<List<MessageToSend>> {
        return ModelUpdates.listenForChanges(ModelChange.MESSAGE_TO_SEND)
            .map { messagesDao.getMessagesToSendForConversation(lineId, phoneNumber).map { it.asDomain() } }
    }

    override fun deleteMessages(lineId: Int, phoneNumber: String): Completable {
        // Flags every message of one line and phone number in one DAO call. MESSAGE wakes the
        // getMessages and unread streams, and CONVERSATION wakes open conversations.
        return Completable.fromCallable { messagesDao.markToDelete(lineId, phoneNumber) }
                .doOnComplete {
                    ModelUpdates.notifyChange(ModelChange.MESSAGE)
                    ModelUpdates.notifyChange(ModelChange.CONVERSATION)
                }
    }

    override fun deleteMessage(id: Long): Completable {
        // Flags a single stored message by its id, then notifies the same two kinds as the bulk
        // delete.
        return Completable.fromCallable { messagesDao.markToDelete(id) }
                .doOnComplete {
                    ModelUpdates.notifyChange(ModelChange.MESSAGE)
                    ModelUpdates.notifyChange(ModelChange.CONVERSATION)
                }
    }

    override fun markRead(messages: List<Message>): Completable {
        // Issues one DAO call per message. An empty list completes without touching the DAO. If a
        // call throws, the remaining messages are skipped and the Completable errors.
        return Completable.fromCallable { messages.forEach { messagesDao.markRead(it.id) } }
    }

}
