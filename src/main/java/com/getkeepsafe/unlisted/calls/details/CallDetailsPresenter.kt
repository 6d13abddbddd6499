/*
 * Holds one call and a navigator and turns dialog events into navigation. onStart pushes the call
 * and its contact to the attached view, if there is one. Each click handler builds a
 * NavigationTarget carrying the call's number or contact id, then calls closeCurrent on what the
 * navigator returns.
 */
package com.getkeepsafe.unlisted.calls.details

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen

class CallDetailsPresenter(
    private val call: Call,
    private val navigator: Navigator
) : Presenter<CallDetailsView>() {

    override fun onStart() {
        view?.showDetails(call)
        view?.showContact(call.contact)
    }

    fun onCallClick() {
        navigator.navigateTo(
            NavigationTarget(Screen.NEW_CALL).withParam(Param.PHONE_NUMBER, call.otherPhoneNumber)
        ).closeCurrent()
    }

    fun onSendMessageClick() {
        navigator.navigateTo(
            NavigationTarget(Screen.CHAT)
                .withParam(Param.PHONE_NUMBER, call.otherPhoneNumber)
                .withParam(Param.LINE_ID, call.lineId)
        ).closeCurrent()
    }

    /**
     * Uses navigateForResult, whereas every other handler here uses navigateTo.
     */
    fun onAddContactClick() {
        navigator.navigateForResult(
            NavigationTarget(Screen.ADD_CONTACT).withParam(Param.PHONE_NUMBER, call.otherPhoneNumber)
        ).closeCurrent()
    }

    fun onShowContactClick() {
        // Returns without navigating when the call has no contact.
        val contact = call.contact ?: return

        navigator.navigateTo(
            NavigationTarget(Screen.VIEW_CONTACT).withParam(Param.CONTACT_ID, contact.id)
        ).closeCurrent()
    }
}
