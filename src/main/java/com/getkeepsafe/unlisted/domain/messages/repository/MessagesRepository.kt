/*
 * Declares the message store contract. Sending text or images yields a Completable, while
 * messages, outgoing messages and conversation items come as Observable streams filtered by line
 * and phone number. Reads can be marked and messages deleted. getUnread is the only member that
 * returns a plain list instead of an Rx type.
 */
package com.getkeepsafe.unlisted.domain.messages.repository

import com.getkeepsafe.unlisted.domain.messages.model.ConversationItem
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend
import io.reactivex.Completable
import io.reactivex.Observable

interface MessagesRepository {
    fun sendTextMessage(lineId: Int, toNumber: String, message: String): Completable
    fun sendImage(lineId: Int, toNumber: String, filename: String, contentType: String): Completable

    /**
     * The three getMessages overloads go from one line and phone number, to one whole line, to all
     * messages.
     */
    fun getMessages(lineId: Int, phoneNumber: String): Observable<List<Message>>
    fun getMessages(lineId: Int): Observable<List<Message>>
    fun getMessages(): Observable<List<Message>>
    fun getUnread(lineId: Int): List<Message>
    fun markRead(messages : List<Message>): Completable

    fun getMessagesToSend(lineId: Int, phoneNumber: String): Observable<List<MessageToSend>>
    fun getConversation(lineId: Int, phoneNumber: String): Observable<List<ConversationItem>>

    fun getUnreadMessagesCount(lineId: Int): Observable<Int>

    fun deleteMessage(id: Long): Completable

    fun deleteMessages(lineId: Int, phoneNumber: String): Completable
}
