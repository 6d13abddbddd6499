/*
 * Defines the voicemail and greeting operations that VoicemailsProvider forwards to, as RxJava
 * streams. Lists and unheard counts are Observables that may emit more than once. Uploads return a
 * Single that carries a String result.
 */
package com.getkeepsafe.unlisted.domain.voicemails

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface VoicemailsRepository {
    fun getVoicemails(lineId: Int): Observable<List<Voicemail>>
    fun getUnheardVoicemailsCount(lineId: Int): Observable<Int>
    fun markAsHeard(id: Long): Completable
    fun deleteVoicemails(voicemails: List<Voicemail>): Completable
    fun requestNewGreeting(lineId: Int): Completable
    fun uploadVoicemailGreeting(lineId: Int, file: String): Single<String>
    fun removeVoicemailGreeting(lineId: Int): Completable

    fun isUploading(): Boolean
    fun waitForUpload(): Single<String>
}
