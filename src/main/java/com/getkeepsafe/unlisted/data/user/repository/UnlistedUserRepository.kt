/*
 * Keeps the signed-in user's session and account data. Tokens and the public user id live in
 * fields, are loaded from default shared preferences at construction, and are written back by
 * saveUser after signup or login and by saveTokens after a refresh. Account and token calls go
 * through Retrofit interfaces. Lines and plans are re-read from the local database whenever a
 * change signal fires, while credits come from one Firestore snapshot listener shared by all
 * subscribers. getCredits needs a Firebase user, so a token from getFirestoreAuthToken must first
 * be passed to authenticateFirestore.
 */
package com.getkeepsafe.unlisted.data.user.repository

import android.app.Application
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings

import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.user.api.AccountAPI
import com.getkeepsafe.unlisted.data.user.api.AuthResponse
import com.getkeepsafe.unlisted.data.user.api.AuthTokens
import com.getkeepsafe.unlisted.data.user.api.TokenAPI
import com.getkeepsafe.unlisted.data.user.db.asDomain
import com.getkeepsafe.unlisted.data.user.model.asDomain
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import retrofit2.Retrofit

import java.util.Locale

class UnlistedUserRepository(
    retrofit: Retrofit,
    private val unlistedDatabase: UnlistedDatabase,
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val app: Application
) : UserRepository {
    private val tokenApi = retrofit.create(TokenAPI::class.java)
    private val accountApi = retrofit.create(AccountAPI::class.java)
    private val userDao = unlistedDatabase.userDao()

    /**
     * An empty string means no session; init fills these from preferences and clearAuth resets
     * them.
     */
    private var authToken = ""
    private var refreshToken = ""
    private var userId = ""

    /**
     * Has no initial value, so subscribers wait until signup or login pushes an id.
     */
    private val loggedInUserIdSubject = BehaviorSubject.create<String>()

    /**
     * Cached shared credits stream and its upstream connection, set by getCredits and both nulled
     * by clearAuth.
     */
    private var creditsQuery: Observable<Credits>? = null
    private var creditsConnection: Disposable? = null

    init {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        // The elvis keeps the fields non-null when getString returns null.
        authToken = sharedPreferences.getString(AUTH_TOKEN_KEY, "") ?: ""
        refreshToken = sharedPreferences.getString(REFRESH_TOKEN_KEY, "") ?: ""
        userId = sharedPreferences.getString(USER_ID, "") ?: ""
    }

    /**
     * Evaluated at subscription time; true if a token is in memory or the refresh key exists in
     * preferences, even with an empty value.
     */
    override fun isLoggedIn(): Single<Boolean> = Single
        .fromCallable { authToken.isNotBlank() || PreferenceManager.getDefaultSharedPreferences(app).contains(REFRESH_TOKEN_KEY) }

    override fun getLoggedInUserId(): Observable<String> {
        // With a known id this emits once and completes; otherwise the subject emits on the next
        // signup or login and never completes.
        if (userId.isNotBlank()) {
            return Single
                .fromCallable { userId }
                .toObservable()
        }

        return loggedInUserIdSubject
    }

    /**
     * Memory is blanked before storage so authToken() and userId() return empty at once; every
     * database table is wiped, the credits listener is dropped and Firebase is signed out too.
     */
    override fun clearAuth() {
        authToken = ""
        refreshToken = ""
        userId = ""
        creditsConnection?.dispose()
        creditsConnection = null
        creditsQuery = null
        // Preferences are cleared after the fields, so a fresh instance built later also starts
        // signed out.
        clearTokens()
        unlistedDatabase.clearAllTables()
        auth.signOut()
    }

    override fun getCredits(): Observable<Credits> {
        creditsQuery?.let { return it }
        // Cached query is returned before the uid check; clearAuth drops it at sign-out. With no
        // Firebase user, a zero balance is emitted once and nothing is cached.
        val uid = auth.currentUser?.uid ?: return Observable.just(Credits(0, 0))

        // One shared listener on the user's document, replaying the latest credits to new subscribers
        val query = Observable.create<Credits> { emitter ->
            val doc = firestore.collection("users").document(uid)
            // Fires once with the current document and again on every change until the
            // registration is removed.
            val registration = doc.addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, exception ->
                if (exception != null) {
                    emitter.onError(exception)
                    // Dropping the cache makes the next getCredits build a new listener instead of
                    // returning the stream that already errored.
                    creditsQuery = null
                    return@EventListener
                }

                // A null snapshot without an exception is ignored and nothing is emitted.
                if (snapshot == null) return@EventListener

                @Suppress("UNCHECKED_CAST")
                val credits = snapshot.get("credits") as? Map<String, Any?> ?: run {
                    emitter.onNext(Credits(0, 0))
                    return@EventListener
                }

                // Firestore returns whole numbers as Long, so each is narrowed to Int; for example
                // {texts: 12, minutes: 30} becomes Credits(12, 30).
                val texts = (credits["texts"] as Long).toInt()
                val minutes = (credits["minutes"] as Long).toInt()
                emitter.onNext(Credits(texts, minutes))
            })
            // Removed when clearAuth disposes the connection.
            emitter.setCancellable { registration.remove() }
        }.replay(1).autoConnect(1) { creditsConnection = it }

        // autoConnect(1) starts the listener on the first subscription and hands its Disposable to
        // creditsConnection. It does not stop when subscribers leave, and replay(1) gives late
        // subscribers the latest value.
        creditsQuery = query
        return query
    }

    override fun getLines(): Observable<List<Line>> {
        // Every LINES change signal triggers a full re-read of lines and plans.
        return ModelUpdates.listenForChanges(ModelChange.LINES)
            .map {
                val lines = userDao.getLines()
                val plans = userDao.getPlans()
                lines.fold(ArrayList<Line>(lines.size)) { list, lineEntity ->
                    val line = lineEntity.asDomain()
                    // The plan is looked up by planId in the plans read for this emission and
                    // stays null when no plan has that id.
                    line.plan = plans.find { it.id == lineEntity.planId }?.asDomain()
                    list.add(line)
                    list
                }
            }
    }

    override fun getPlans(): Observable<List<Plan>> {
        return ModelUpdates.listenForChanges(ModelChange.PLANS)
            .map {
                val plans = userDao.getPlans()
                // Maps each entity to its domain model in database order.
                plans.fold(ArrayList<Plan>(plans.size)) { list, planEntity ->
                    val plan = planEntity.asDomain()
                    list.add(plan)
                    list
                }
            }
    }

    override fun getTwilioAccessToken(): Single<TwilioAccess> = tokenApi
        .getTwilioAccessToken()
        .map { it.asDomain() }

    override fun setPushToken(token: String): Completable {
        // Manufacturer and model joined by a space, such as "Google Pixel 4".
        val device = Build.MANUFACTURER + " " + Build.MODEL
        // The country code of the default locale is sent as the language, for example "US" for
        // en_US.
        val language = Locale.getDefault().country
        return accountApi.registerFcmToken(token, device, language)
    }

    override fun signup(email: String): Completable {
        val deviceId = this.deviceId()
        val device = Build.MANUFACTURER + " " + Build.MODEL
        val language = Locale.getDefault().country
        return accountApi
            .signup(email, deviceId, device, language)
            .doOnSuccess {
                // The session is stored before the id is pushed, so subscribers that react to the
                // id already see the new token through authToken().
                saveUser(it)
                loggedInUserIdSubject.onNext(it.user.public_id)
            }
            .toCompletable()
    }

    override fun requestAccessCode(email: String): Single<String> {
        // The returned request id must be passed to login together with the access code.
        return accountApi.requestAccessCode(email, deviceId()).map { it.request_id }
    }

    override fun login(email: String, requestId: String, accessCode: String): Completable {
        val deviceId = this.deviceId()
        val device = Build.MANUFACTURER + " " + Build.MODEL
        val language = Locale.getDefault().country
        return accountApi
            .login(email, requestId, accessCode, deviceId, device, language)
            .doOnSuccess {
                saveUser(it)
                loggedInUserIdSubject.onNext(it.user.public_id)
            }
            .toCompletable()
    }

    /**
     * Sends the stored refresh token; saveTokens replaces both tokens but leaves userId unchanged.
     */
    override fun refreshToken(): Single<String> = accountApi
        .refreshToken(deviceId(), refreshToken)
        .doOnSuccess { saveTokens(it) }
        .map { it.auth_token }

    override fun authToken(): String {
        return authToken
    }

    override fun userId(): String {
        return userId
    }

    override fun getFirestoreAuthToken(): Single<String> {
        return accountApi
            .getFirebaseToken()
            .map { it.firebase_token }
    }

    override fun authenticateFirestore(token: String): Completable {
        // Wraps the Firebase sign-in task; once it succeeds, auth.currentUser is set and
        // getCredits can attach its listener.
        return Completable.create { emitter ->
            auth.signInWithCustomToken(token)
                .addOnSuccessListener { emitter.onComplete() }
                .addOnFailureListener { err -> emitter.onError(err) }
        }
    }

    override fun isFirestoreAuthenticated(): Single<Boolean> {
        return Single.fromCallable {
            // Checked at subscription time, so it reflects any sign-in or signOut that happened
            // before then.
            auth.currentUser != null
        }
    }

    /**
     * ANDROID_ID serves as the device id for signup, access-code requests, login and token
     * refresh.
     */
    private fun deviceId(): String = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    private fun saveUser(authResponse: AuthResponse) {
        userId = authResponse.user.public_id
        authToken = authResponse.auth.auth_token
        refreshToken = authResponse.auth.refresh_token

        // commit writes synchronously, so the preferences are saved before the calling doOnSuccess
        // returns.
        PreferenceManager.getDefaultSharedPreferences(app)
            .edit()
            .putString(AUTH_TOKEN_KEY, authResponse.auth.auth_token)
            .putString(REFRESH_TOKEN_KEY, authResponse.auth.refresh_token)
            .putString(USER_ID, authResponse.user.public_id)
            .commit()
    }

    private fun saveTokens(tokens: AuthTokens) {
        authToken = tokens.auth_token
        refreshToken = tokens.refresh_token

        PreferenceManager.getDefaultSharedPreferences(app)
            .edit()
            .putString(AUTH_TOKEN_KEY, tokens.auth_token)
            .putString(REFRESH_TOKEN_KEY, tokens.refresh_token)
            .commit()
    }

    /**
     * Removing the refresh key is what turns isLoggedIn false for a later instance that reads
     * preferences.
     */
    private fun clearTokens() {
        PreferenceManager.getDefaultSharedPreferences(app)
            .edit()
            .remove(AUTH_TOKEN_KEY)
            .remove(REFRESH_TOKEN_KEY)
            .remove(USER_ID)
            .commit()
    }

    /**
     * Preference keys shared by init, saveUser, saveTokens, clearTokens and isLoggedIn.
     */
    companion object {
        const val AUTH_TOKEN_KEY = "AUTH_TOKEN"
        const val REFRESH_TOKEN_KEY = "REFRESH_TOKEN"
        const val USER_ID = "USER_ID"
    }
}
