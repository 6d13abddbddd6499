/*
 * Contract for account email addresses: a stream of the current list, plus actions that report
 * only completion or an error.
 */
package com.getkeepsafe.unlisted.domain.email.repository

import com.getkeepsafe.unlisted.domain.email.model.Email

import io.reactivex.Completable
import io.reactivex.Observable

interface EmailRepository {
    fun getEmails(): Observable<List<Email>>
    fun addNew(email: String): Completable
    fun makePrimary(email: Email): Completable
    fun resendVerification(email: Email): Completable
    fun delete(email: Email): Completable
}
