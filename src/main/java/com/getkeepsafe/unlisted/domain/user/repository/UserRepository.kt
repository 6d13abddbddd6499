/*
 * Declares the contract for user account data and sign-in as RxJava types. Data that can change
 * over time (user id, lines, plans, credits) comes as Observable streams, one-shot requests come
 * as Single or Completable, and authToken, userId and clearAuth are plain synchronous calls.
 */
package com.getkeepsafe.unlisted.domain.user.repository

import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface UserRepository {
    fun getLoggedInUserId(): Observable<String>

    fun getLines(): Observable<List<Line>>

    fun getPlans(): Observable<List<Plan>>

    fun getCredits(): Observable<Credits>

    fun getTwilioAccessToken(): Single<TwilioAccess>

    fun requestAccessCode(email: String): Single<String>

    fun login(email: String, requestId: String, accessCode: String): Completable

    fun signup(email: String): Completable

    fun refreshToken(): Single<String>

    fun getFirestoreAuthToken(): Single<String>

    fun authenticateFirestore(token: String): Completable

    fun isFirestoreAuthenticated(): Single<Boolean>

    fun setPushToken(token: String): Completable

    fun isLoggedIn(): Single<Boolean>

    /**
     * Unlike the Rx methods this returns at once and may give null, so callers must handle the
     * missing case.
     */
    fun authToken(): String?

    fun userId(): String?

    fun clearAuth()
}
