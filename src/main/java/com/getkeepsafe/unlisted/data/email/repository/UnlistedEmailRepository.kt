/*
 * Implements the domain email repository by handing each operation to a Retrofit-created EmailAPI,
 * passing only the email's id to the per-email endpoints. Fetched server entries are mapped to
 * domain Email objects, and resending a verification tolerates a 400 response.
 */
package com.getkeepsafe.unlisted.data.email.repository

import com.getkeepsafe.unlisted.data.email.api.EmailAPI
import com.getkeepsafe.unlisted.data.email.api.toDomain
import com.getkeepsafe.unlisted.domain.email.model.Email
import com.getkeepsafe.unlisted.domain.email.repository.EmailRepository
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.HttpException
import retrofit2.Retrofit

class UnlistedEmailRepository(retrofit: Retrofit): EmailRepository {
    private val emailApi = retrofit.create(EmailAPI::class.java)

    override fun getEmails(): Observable<List<Email>> {
        // Maps each EmailUpdate to a domain Email, then turns the one-shot Single into an
        // Observable that emits the list once and completes.
        return emailApi.getEmails()
                .map { it.map { it.toDomain() } }
                .toObservable()
    }

    override fun addNew(email: String): Completable {
        return emailApi.addEmail(email)
    }

    override fun makePrimary(email: Email): Completable {
        return emailApi.makePrimary(email.id)
    }

    override fun resendVerification(email: Email): Completable {
        // An HTTP 400 response is treated as success
        return emailApi.resendVerification(email.id)
                .onErrorComplete({
                    it is HttpException && it.code() == 400
                })
    }

    override fun delete(email: Email): Completable {
        return emailApi.deleteEmail(email.id)
    }
}
