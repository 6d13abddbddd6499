/*
 * Backs the voicemail repository with a Retrofit API and a Room database, and signals local
 * changes through ModelUpdates so that observers query again. Reads map each VOICEMAILS signal to
 * a fresh DAO query, and deletion only flags rows locally. Marking a voicemail as heard writes the
 * local row in the background and returns only the server call. A greeting upload runs on its own
 * io subscription and reports its URL or its error through a shared subject and a volatile flag,
 * so isUploading and waitForUpload let later callers join an upload that is already running.
 */
package com.getkeepsafe.unlisted.data.voicemails

import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.util.throwApiErrorOnFailure
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Retrofit

import timber.log.Timber

class UnlistedVoicemailsRepository(retrofit: Retrofit,
                                   unlistedDatabase: UnlistedDatabase) : VoicemailsRepository {
    private val api = retrofit.create(VoicemailsApi::class.java)
    private val dao = unlistedDatabase.voicemailsDao()
    private val linesDao = unlistedDatabase.linesDao()
    /**
     * A PublishSubject keeps no past value, so a waiter that subscribes after the URL was emitted
     * waits for the next upload. The field is a var so the error path can swap in a new subject.
     */
    private var uploadSubject = PublishSubject.create<String>()
    /**
     * Volatile because the io thread clears the flag while isUploading reads it from the caller's
     * thread.
     */
    @Volatile private var uploading: Boolean = false

    /**
     * Each VOICEMAILS change signal re-queries the whole line, newest first, so subscribers always
     * get a full fresh list; voicemails marked toDelete are left out.
     */
    override fun getVoicemails(lineId: Int): Observable<List<Voicemail>> = ModelUpdates
            .listenForChanges(ModelChange.VOICEMAILS)
            .map { dao.getForLine(lineId).filter { !it.toDelete }.map { it.asDomain() } }

    /**
     * Unlike getVoicemails, this count includes rows flagged toDelete, because the DAO query
     * checks only isNew and lineId.
     */
    override fun getUnheardVoicemailsCount(lineId: Int): Observable<Int> = ModelUpdates
            .listenForChanges(ModelChange.VOICEMAILS)
            .map { dao.getUnheardVoicemailsCount(lineId) }

    override fun markAsHeard(id: Long): Completable {
        // Update the local copy right away; the returned completable only tracks the server call
        Completable
                .create {
                    // This runs on the io scheduler, and the change signal is sent only after the
                    // write, so the count and list observers read the updated row.
                    dao.markAsHeard(id)
                    it.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onComplete = { ModelUpdates.notifyChange(ModelChange.VOICEMAILS) }
                )
        // ignoreElements drops the response value and keeps only completion or error.
        return api.markAsHeard(id)
                .map(throwApiErrorOnFailure())
                .ignoreElements()
    }

    /**
     * Nothing runs until the caller subscribes. Rows are flagged rather than removed, and
     * getVoicemails hides them. An empty list still sends a change signal.
     */
    override fun deleteVoicemails(voicemails: List<Voicemail>): Completable = Completable
            .fromCallable {
                voicemails.forEach { dao.markToDelete(it.id) }
                ModelUpdates.notifyChange(ModelChange.VOICEMAILS)
            }

    /**
     * toCompletable drops the String that the server returns.
     */
    override fun requestNewGreeting(lineId: Int): Completable = api
            .requestNewGreeting(lineId)
            .toCompletable()

    /**
     * The returned Single resolves with the first URL that the greeting list returns after the PUT
     * succeeds.
     */
    override fun uploadVoicemailGreeting(lineId: Int, fileName: String): Single<String> {
        val localFile = File(fileName)
        val requestFile = RequestBody.create(MediaType.parse("audio/x-wav"), localFile)
        // The part name carries the file name so the multipart header gets a filename attribute
        val params = mapOf("voicemail_greeting\"; filename=\"${localFile.name}" to requestFile)
        // The flag is cleared when the upload ends. A failure, an error status or an empty greeting
        // list included, is passed to the waiting callers, and later uploads get a fresh subject.
        uploading = true
        // This subscription is separate from the returned Single, so cancelling that Single does
        // not stop the upload or the database update.
        api
                .uploadVoicemailGreeting(lineId, params)
                .map(throwApiErrorOnFailure())
                .flatMap { api.getVoicemailGreeting(lineId) }
                .map { it.first() }
                .doOnSuccess {
                    linesDao.updateGreetingUrl(lineId, it)
                    ModelUpdates.notifyChange(ModelChange.LINES)
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(onSuccess = {
                    uploadSubject.onNext(it)
                    uploading = false
                }, onError = {
                    uploading = false
                    uploadSubject.onError(it)
                    uploadSubject = PublishSubject.create()
                })
        return uploadSubject.firstOrError()
    }

    override fun isUploading(): Boolean = uploading

    override fun waitForUpload(): Single<String> = uploadSubject.firstOrError()

    /**
     * The stored greeting URL is cleared only after the server call passes, so a failed delete
     * leaves the line unchanged.
     */
    override fun removeVoicemailGreeting(lineId: Int): Completable = api
            .deleteVoicemailGreeting(lineId)
            .map(throwApiErrorOnFailure())
            .doOnSuccess {
                linesDao.updateGreetingUrl(lineId, null)
                ModelUpdates.notifyChange(ModelChange.LINES)
            }
            .toCompletable()
}
