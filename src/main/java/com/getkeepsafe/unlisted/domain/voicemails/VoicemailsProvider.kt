/*
 * Sits between callers and a voicemail repository: it adds contact lookup to voicemail lists and
 * starts an outgoing sync after deletions. The other methods forward straight to the repository.
 * getVoicemails fetches contacts again each time the repository emits a list. It then attaches a
 * contact to each voicemail, found by the caller's normalized number.
 */
package com.getkeepsafe.unlisted.domain.voicemails

import com.getkeepsafe.unlisted.domain.contacts.model.asMap
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

class VoicemailsProvider(private val repository: VoicemailsRepository,
                         private val contactsProvider: ContactsProvider,
                         private val syncRepository: SyncRepository) {

    fun getVoicemails(lineId: Int): Observable<List<Voicemail>> {
        // Every list the repository emits starts its own contacts fetch, so contact changes show
        // up on the next emission.
        return repository.getVoicemails(lineId)
            .flatMap { voicemails ->
                contactsProvider.getContacts()
                    .toObservable()
                    .map { contacts ->
                        val contactsMap = contacts.asMap()
                        // Changes the emitted Voicemail objects in place, so earlier holders of
                        // the same objects see the new contacts too.
                        voicemails.forEach {
                            // A number with no match sets contact to null, which clears any
                            // earlier match.
                            it.contact = contactsMap[PhoneNumberUtil.normalizePhoneNumber(it.fromNumber, true)]
                        }
                        voicemails
                    }
            }
    }

    fun getUnheardVoicemailsCount(lineId: Int): Observable<Int> = repository.getUnheardVoicemailsCount(lineId)

    fun markAsHeard(id: Long): Completable = repository.markAsHeard(id)

    fun deleteVoicemails(voicemails: List<Voicemail>): Completable {
        return repository
            .deleteVoicemails(voicemails)
            .doOnComplete { syncRepository.syncOutgoing() }
    }


    fun requestNewGreeting(lineId: Int): Completable = repository.requestNewGreeting(lineId)

    fun uploadVoicemailGreeting(lineId: Int, file: String): Single<String> = repository.uploadVoicemailGreeting(lineId, file)

    fun removeVoicemailGreeting(lineId: Int): Completable = repository.removeVoicemailGreeting(lineId)

    fun isUploading(): Boolean = repository.isUploading()

    fun waitForUpload(): Single<String> = repository.waitForUpload()
}
