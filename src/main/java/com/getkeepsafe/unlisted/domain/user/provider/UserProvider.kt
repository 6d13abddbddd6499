/*
 * Wraps the user repository with login-flow state and push-token caching, passing most calls
 * straight through. requestAccessCode must run before login or resendAccessCode: it stores the
 * email and, on success, the request id that login sends with the access code. setPushToken skips
 * the repository when the token equals the one saved in user prefs. logout stops sync before
 * clearing auth.
 */
package com.getkeepsafe.unlisted.domain.user.provider

import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

class UserProvider(
    private val userRepository: UserRepository,
    private val userPrefsRepository: UserPrefsRepository,
    private val syncRepository: SyncRepository
) {

    var pin: String = ""

    /**
     * Set by requestAccessCode; while null, login and resendAccessCode fail with
     * IllegalStateException.
     */
    var loginEmail: String? = null
    /**
     * Set only when an access-code request succeeds, so a failed request leaves the previous id in
     * place.
     */
    var loginRequestId: String? = null

    companion object {
        const val FCM_TOKEN = "FCM_TOKEN"
    }

    fun isLoggedIn(): Single<Boolean> {
        return userRepository.isLoggedIn()
    }

    fun getCredits(): Observable<Credits> {
        return userRepository.getCredits()
    }

    fun getTwilioAccessToken(): Single<TwilioAccess> {
        return userRepository.getTwilioAccessToken()
    }

    /**
     * Gives an empty string instead of null when the repository has no id.
     */
    fun userId(): String {
        return userRepository.userId() ?: ""
    }

    fun setPushToken(token: String): Completable {
        // Example: if prefs already hold "abc", setPushToken("abc") completes without calling the
        // repository.
        return if (token == userPrefsRepository.getString(FCM_TOKEN)) {
            Completable.complete()
        } else {
            userRepository
                .setPushToken(token)
                .doOnComplete {
                    // Saved only after the upload completes, so a failed upload is retried on the
                    // next call.
                    userPrefsRepository.putString(FCM_TOKEN, token)
                }
        }
    }

    fun signup(email: String): Completable {
        return userRepository.signup(email)
    }

    fun requestAccessCode(email: String): Completable {
        loginEmail = email
        return userRepository.requestAccessCode(email)
            .doOnSuccess { loginRequestId = it }
            .toCompletable()
    }

    fun login(accessCode: String): Completable {
        val authEmail = loginEmail
        if (authEmail == null) {
            return Completable.error(IllegalStateException("Email is null"))
        }

        val requestId = loginRequestId
        if (requestId == null) {
            return Completable.error(IllegalStateException("Request id is null"))
        }

        return userRepository.login(authEmail, requestId, accessCode)
    }

    fun logout(): Completable {
        // Deferred until subscription, then stops sync before auth is cleared.
        return Completable.fromCallable {
            syncRepository.stopSync()
            userRepository.clearAuth()
        }
    }

    fun resendAccessCode(): Completable {
        val authEmail = loginEmail
        if (authEmail == null) {
            return Completable.error(IllegalStateException("Email is null"))
        } else {
            return requestAccessCode(authEmail)
        }
    }

    fun authenticateFirebase(): Completable {
        // Fetches a token and authenticates only when not already authenticated.
        return userRepository.isFirestoreAuthenticated()
            .flatMapCompletable { authenticated ->
                if (authenticated) {
                    Completable.complete()
                } else  {
                    userRepository.getFirestoreAuthToken()
                        .flatMapCompletable {
                            userRepository.authenticateFirestore(it)
                        }
                }
            }
    }
}
