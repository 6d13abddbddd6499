/*
 * Fronts call features for callers: call-log reads and deletes go to the repository, live call
 * actions go to the call service, and call-state events are relayed through a replaying subject.
 * getCalls joins each emitted call list with the contacts, matching on the normalized phone
 * number. Strings sent with sendDial build up in a buffer that startCall clears, so getDialedKeys
 * returns only what was sent since the last started call. Deleting calls starts an outgoing sync
 * once the repository delete completes.
 */
package com.getkeepsafe.unlisted.domain.calls.provider

import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.calls.model.CallEvent
import com.getkeepsafe.unlisted.domain.calls.model.CallInfo
import com.getkeepsafe.unlisted.domain.calls.repository.CallService
import com.getkeepsafe.unlisted.domain.calls.repository.CallsRepository
import com.getkeepsafe.unlisted.domain.contacts.model.asMap
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class CallsProvider(private val repository: CallsRepository,
                    private val contactsProvider: ContactsProvider,
                    private val callService: CallService,
                    private val syncRepository: SyncRepository) {
    /**
     * BehaviorSubject replays the latest event to each new subscriber, so a late subscriber still
     * sees the current call state.
     */
    private val callEventsSubject: BehaviorSubject<CallEvent> = BehaviorSubject.create()
    /**
     * Builds up every string passed to sendDial until the next startCall clears it.
     */
    private val dialedKeys = StringBuilder()

    fun getCallEvents(): Observable<CallEvent> = callEventsSubject

    fun notifyCallEvent(event: CallEvent) {
        callEventsSubject.onNext(event)
    }

    fun getCalls(lineId: Int): Observable<List<Call>> =
            repository.getCalls(lineId).flatMap { calls ->
                contactsProvider.getContacts().toObservable()
                        .map { contacts ->
                            val contactsMap = contacts.asMap()
                            // Each emission overwrites contact with the lookup result, so an
                            // earlier match is replaced rather than kept.
                            calls.forEach { call ->
                                call.contact = contactsMap[PhoneNumberUtil.normalizePhoneNumber(call.otherPhoneNumber, true)]
                            }
                            calls
                        }
            }

    fun startCall(numberFrom: String, numberTo: String) {
        callService.startCall(numberFrom, numberTo)
        // Clears only after the service call, so sendDial("1"), sendDial("2") gives "12" until
        // startCall runs, then "".
        dialedKeys.delete(0, dialedKeys.length)
    }

    fun disconnect() {
        callService.disconnect()
    }

    fun setMuted(muted: Boolean) {
        callService.setMuted(muted)
    }

    fun setSpeaker(speaker: Boolean) {
        callService.setSpeaker(speaker)
    }

    fun register(fcmToken: String) {
        callService.register(fcmToken)
    }

    fun answer() {
        callService.answer()
    }

    fun acceptCall() {
        callService.acceptCall()
    }

    fun reject() {
        callService.reject()
    }

    fun getCallInfo(phoneNumber: String): Single<CallInfo> {
        return repository.getCallInfo(phoneNumber)
    }

    fun sendDial(dial: String) {
        dialedKeys.append(dial)
        callService.sendDial(dial)
    }

    fun getDialedKeys() = dialedKeys.toString()

    fun deleteCalls(calls: List<Call>): Completable {
        return repository.deleteCalls(calls)
                .doOnComplete {
                    syncRepository.syncOutgoing()
                }
    }
}
