/*
 * Wraps the repository's unfiltered getMessages stream, so callers receive messages from every
 * line without passing a line id or a number.
 */
package com.getkeepsafe.unlisted.domain.messages.usecase

import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.repository.MessagesRepository
import io.reactivex.Observable

class MessageListUseCase(private val messagesRepository: MessagesRepository) {
    fun execute(): Observable<List<Message>> {
        return messagesRepository.getMessages()
    }
}
