/*
 * Combines message and contact streams into per-number conversation summaries, and checks credits
 * before sending. getConversations groups the repository's messages by other phone number and
 * summarizes each group from its first message. It attaches the contact whose normalized number
 * matches. Send, delete and mark-read calls start an outgoing sync only after the repository
 * Completable completes, so a failed write triggers no sync. Credits are read once per send
 * through firstOrError rather than tracked.
 */
package com.getkeepsafe.unlisted.domain.messages.provider

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.messages.exception.InsufficientCredits
import com.getkeepsafe.unlisted.domain.messages.model.Conversation
import com.getkeepsafe.unlisted.domain.messages.model.ConversationItem
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.repository.MessagesRepository
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class MessagesProvider(private val userProvider: UserProvider,
                       private val linesProvider: LinesProvider,
                       val messagesRepository: MessagesRepository,
                       val syncRepository: SyncRepository,
                       val contactsProvider: ContactsProvider,
                       private val permissions: Permissions) {
    fun getConversations(lineId: Int): Observable<List<Conversation>> {
        val messages = messagesRepository.getMessages(lineId).map {
            // A linked map keeps groups in the order each number first appears, so the
            // conversation list follows the repository's message order; messages with A, B, A
            // yield groups A then B.
            val hashMap: MutableMap<String, MutableList<Message?>> = linkedMapOf()

            for (m in it) {
                hashMap.getOrPut(m.otherPhoneNumber, { mutableListOf<Message?>() }).add(m)
            }

            hashMap
        }

        // Contacts load only after the permission stream emits, and combineLatest emits nothing
        // until both messages and contacts have emitted at least once.
        val contacts = permissions.requestPermission(Permission.READ_CONTACTS).flatMap {
            contactsProvider.getContacts().toObservable()
                .map {
                    mapContactsByNumber(it)
                }
        }

        return Observable.combineLatest(messages, contacts, BiFunction { messageMap: Map<String, MutableList<Message?>>, contactMap: Map<String, Contact> ->
            messageMap.map { (_, v) ->
                merge(v, contactMap)
            }
        })
    }

    fun getConversation(lineId: Int, phoneNumber: String): Observable<List<ConversationItem>> {
        return messagesRepository.getConversation(lineId, phoneNumber)
    }

    fun getUnreadMessagesCount(lineId: Int): Observable<Int> {
        return messagesRepository.getUnreadMessagesCount(lineId)
    }

    /**
     * Each of a contact's numbers is normalized and keyed to that contact; if two contacts share a
     * number, the later one in the list wins.
     */
    internal fun mapContactsByNumber(list: List<Contact>): Map<String, Contact> {
        val hashMap = HashMap<String, Contact>()

        for (contact in list) {
            for (number in contact.phoneNumbers) {
                hashMap[PhoneNumberUtil.normalizePhoneNumber(number.number, true)] = contact
            }
        }

        return hashMap
    }

    private fun merge(list: MutableList<Message?>, map: Map<String, Contact>): Conversation {
        // Each group is created with at least one message, so first() has an element; the read
        // flag, body, time and direction all come from that first message only.
        val message = list.first()!!

        return Conversation(
                message.lineId,
                message.otherPhoneNumber,
                map[PhoneNumberUtil.normalizePhoneNumber(message.otherPhoneNumber, true)],
                message.read,
                message.messageBody,
                message.sentTime,
                message.outgoing)
    }

    fun sendMessage(line: Line, phoneNumber: String, messageBody: String): Completable {
        return userProvider.getCredits().firstOrError().flatMapCompletable { userCredits ->
            if (isKeepsafeNumber(phoneNumber) || userCredits.textCredits > 0 || line.isUnlimited) {

                messagesRepository.sendTextMessage(line.id, phoneNumber, messageBody)
                        .doOnComplete { syncRepository.syncOutgoing() }
            } else {
                Completable.error(InsufficientCredits())
            }
        }
    }

    fun sendImage(lineId: Int, phoneNumber: String, filename: String, contentType: String): Completable {
        return userProvider.getCredits().firstOrError().flatMapCompletable { userCredits ->
            if (isKeepsafeNumber(phoneNumber) || userCredits.textCredits > 0) {

                messagesRepository.sendImage(lineId, phoneNumber, filename, contentType)
                        .doOnComplete { syncRepository.syncOutgoing() }
            } else {
                Completable.error(InsufficientCredits())
            }
        }
    }

    fun retrySendingMessages() {
        syncRepository.syncOutgoing()
    }

    fun deleteConversations(conversations: List<Conversation>): Completable {
        // All deletions run concurrently and sync starts once every one completes; an empty list
        // completes immediately and still syncs.
        return Completable.merge(conversations.map {
            messagesRepository.deleteMessages(it.lineId, it.otherPhoneNumber)
        })
                .doOnComplete {
                    syncRepository.syncOutgoing()
                }
    }

    fun deleteMessage(id: Long): Completable {
        return messagesRepository.deleteMessage(id)
                .doOnComplete { syncRepository.syncOutgoing() }
    }

    fun markRead(messages: List<Message>): Completable {
        // An empty list skips both the repository and the sync.
        return if (messages.isNotEmpty()) {
            messagesRepository.markRead(messages).doOnComplete { syncRepository.syncOutgoing() }
        } else {
            Completable.complete()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun isKeepsafeNumber(number: String): Boolean {
        // Lowercasing makes the match case-insensitive, so "KEEPSAFE" or "Unlisted" also count as
        // free recipients.
        return number.toLowerCase() == "keepsafe" || number.toLowerCase() == "unlisted"
    }
}
