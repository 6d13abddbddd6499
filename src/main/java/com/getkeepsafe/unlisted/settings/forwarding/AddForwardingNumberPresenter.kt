package com.getkeepsafe.unlisted.settings.forwarding

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.util.subscribeInBackground

import timber.log.Timber

class AddForwardingNumberPresenter(
    private val linesRepository: LinesRepository,
    private val navigator: Navigator
) : Presenter<AddForwardingNumberView>() {

    /**
     * A blank number is ignored. The settings screen lists the new number on its own once it is
     * stored, so this screen just closes.
     */
    fun onSaveClick(number: String, description: String) {
        if (number.isBlank()) {
            return
        }

        // Whitespace-only numbers were stopped above. Save stays disabled while the request runs,
        // so one tap adds the number once.
        view?.setSaving(true)
        disposables.add(linesRepository.addForwardingNumber(number.trim(), description.trim()).subscribeInBackground({
            navigator.closeCurrent()
        }, {
            Timber.e(it)
            // On failure the button is enabled again so the user can retry.
            view?.setSaving(false)
            view?.showAddError()
        }))
    }
}
