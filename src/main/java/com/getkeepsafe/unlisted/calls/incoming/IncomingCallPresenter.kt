/*
 * Drives the incoming call screen from the stream of call events. Each event refreshes the
 * caller's line and the contact, but only when a number differs from the last one seen. A terminal
 * status closes the screen. Answer and reject clicks go to the calls provider and then close the
 * screen. Every subscription is added to disposables.
 */
package com.getkeepsafe.unlisted.calls.incoming

import com.getkeepsafe.unlisted.domain.calls.model.CallEvent
import com.getkeepsafe.unlisted.domain.calls.model.CallStatus
import com.getkeepsafe.unlisted.domain.calls.provider.CallsProvider
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class IncomingCallPresenter(
        private val navigator: Navigator,
        private val callsProvider: CallsProvider,
        private val linesProvider: LinesProvider,
        private val contactsProvider: ContactsProvider
) : Presenter<IncomingCallView>() {
    /**
     * The last numbers seen. A lookup starts only when an event carries a different number than
     * these.
     */
    private var numberFrom: String? = null
    private var numberTo: String? = null

    /**
     * Every emitted call event goes through updateCallState.
     */
    override fun onStart() {
        callsProvider.getCallEvents()
                .subscribeBy(onNext = {
                    updateCallState(it)
                })
                .also {
                    disposables.add(it)
                }
    }

    /**
     * Answering and rejecting both close the screen right after telling the calls provider.
     */
    fun onAnswerClick() {
        callsProvider.answer()
        navigator.closeCurrent()
    }

    fun onRejectClick() {
        callsProvider.reject()
        navigator.closeCurrent()
    }

    private fun updateCallState(event: CallEvent) {
        event.from?.also { updateLine(it) }
        event.to?.also { updateContact(it) }
        when (event.status) {
            // ENDED, CANCELED and REJECTED close the screen. Any other status only refreshes the
            // caller and contact details.
            CallStatus.ENDED, CallStatus.CANCELED, CallStatus.REJECTED -> navigator.closeCurrent()
            else -> Unit
        }
    }

    private fun updateLine(numberFrom: String) {
        // The number is stored before the lookup finishes, so a repeat event with the same number
        // never starts a second lookup. For example, events from A, A and then B start two
        // lookups.
        if (numberFrom != this.numberFrom) {
            this.numberFrom = numberFrom
            linesProvider.findLine(numberFrom)
                    .subscribeInBackground {
                        view?.showLine(it)
                    }
                    .also {
                        disposables.add(it)
                    }
        }
    }

    private fun updateContact(numberTo: String) {
        if (numberTo != this.numberTo) {
            this.numberTo = numberTo
            // Errors are only logged, and the view keeps whatever contact it showed before.
            contactsProvider.getContact(numberTo)
                    .subscribeBy(
                            onError = { Timber.e(it, "Error getting line") },
                            onSuccess = {
                                view?.showContact(it.name, it.avatar)
                            })
                    .also {
                        disposables.add(it)
                    }
        }
    }
}
