/*
 * execute returns an already completed Completable without calling the injected repository, so
 * subscribers finish at once.
 */
package com.getkeepsafe.unlisted.domain.messages.usecase

import com.getkeepsafe.unlisted.domain.messages.repository.MessagesRepository
import io.reactivex.Completable

class MessageRequestUseCase(private val messagesRepository: MessagesRepository) {
    fun execute(): Completable {
        return Completable.complete()
    }
}
