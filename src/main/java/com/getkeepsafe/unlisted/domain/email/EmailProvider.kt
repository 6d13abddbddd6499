package com.getkeepsafe.unlisted.domain.email

import com.getkeepsafe.unlisted.domain.email.model.Email
import com.getkeepsafe.unlisted.domain.email.repository.EmailRepository
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Every call delegates straight to the repository, so errors and threading come from it unchanged.
 */
class EmailProvider(
        private val emailRepository: EmailRepository) {

    /** @return an [Observable] which will emit a list of all emails for the user */
    fun getEmails(): Observable<List<Email>> = emailRepository.getEmails()

    /** Adds a new email to the user's account. */
    fun addNew(email: String): Completable = emailRepository.addNew(email)

    /** Makes the email the primary email for the user. */
    fun makePrimary(email: Email): Completable = emailRepository.makePrimary(email)

    /** Deletes the given email from the user's account. */
    fun delete(email: Email): Completable = emailRepository.delete(email)

    /** Resend the verification email to the user's account. */
    fun resendVerification(email: Email): Completable = emailRepository.resendVerification(email)
}
