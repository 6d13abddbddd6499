/*
 * Runs the new-call screen: on start it loads the selected line and the call credits into the
 * view, and sends any phone number (from the constructor or returned by the number screen) to a
 * contact lookup. Subscriptions go into the shared disposables set. The current contact lookup is
 * also held on its own so that a newer number can cancel it. A call click checks credits, then
 * number support, then the audio permission, before starting the call and moving to the
 * ongoing-call screen. selectedLine stays null and minutesLeft stays zero until their loads emit,
 * so clicks before then act on those defaults.
 */
package com.getkeepsafe.unlisted.calls.new_

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.calls.provider.CallsProvider
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.domain.util.Optional
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class NewCallPresenter constructor(
        private val navigator: Navigator,
        private val linesProvider: LinesProvider,
        private val callsProvider: CallsProvider,
        private val permissions: Permissions,
        private val contactsProvider: ContactsProvider,
        private val userProvider: UserProvider,
        private val phoneNumber: String?
) : Presenter<NewCallView>() {
    private var getContactDisposable: Disposable? = null
    /**
     * Holds the last emitted call credits. It stays 0 until getCredits emits, and onCallClick
     * treats that 0 as no credits for a limited line.
     */
    private var minutesLeft: Int = 0
    private var selectedLine: Line? = null

    override fun onStart() {
        // Only the first emitted line is taken, so later changes to the selected line are not
        // shown while this runs. An error closes the screen.
        subscribeInBackground(linesProvider.getSelectedLine().firstOrError(),
                { line: Optional<Line> ->
                    selectedLine = line.value
                    selectedLine?.let {
                        view?.setLine(it)
                        // Unlimited lines hide the minutes counter, matching onCallClick, where
                        // credits only gate limited lines.
                        view?.setMinutesLeftVisible(!it.isUnlimited)
                    }
                },
                {
                    Timber.e(it)
                    navigator.closeCurrent()
                }).let { disposables.add(it) }

        subscribeInBackground(userProvider.getCredits(), { credits: Credits ->
            minutesLeft = credits.callCredits
            view?.setMinutesLeft(credits.callCredits)
        }).let { disposables.add(it) }

        phoneNumber?.let {
            view?.setPhoneNumber(it)
            onPhoneNumberChange(it)
        }

        // A number picked on the screen opened by onContactsClick comes back here and takes the
        // same path as the constructor number.
        navigator.listenForResult(Screen.NEW_CALL_NUMBER)
                .subscribe { result ->
                    result.data?.getString(Param.PHONE_NUMBER)?.let {
                        view?.setPhoneNumber(it)
                        onPhoneNumberChange(it)
                    }
                }
                .let { disposables.add(it) }
    }

    fun onPhoneNumberChange(phoneNumber: String) {
        // Disposing the previous lookup first stops a slower, older lookup from overwriting the
        // contact for a newer number.
        getContactDisposable?.let {
            disposables.remove(it)
            it.dispose()
        }

        getContactDisposable = subscribeInBackground(
                contactsProvider.getContact(PhoneNumberUtil.normalizePhoneNumber(phoneNumber)),
                { contact: Contact ->
                    if (contact.isPhoneContact) {
                        // The lookup uses the normalized number, but formatting gets the number as
                        // given. Contacts that are not phone contacts clear the shown name.
                        view?.setContact(PhoneNumberUtil.formatContactNumber(contact, phoneNumber))
                    } else {
                        view?.setContact(null)
                    }
                }
        )

        getContactDisposable?.let { disposables.add(it) }
    }

    fun onCallClick() {
        // For example, a limited line with minutesLeft 0 shows the error. An unlimited line, or no
        // loaded line, passes whatever the credits.
        if (minutesLeft <= 0 && selectedLine != null && selectedLine?.isUnlimited == false) {
            selectedLine?.let { view?.showNoCreditsError(it) }
            return
        }

        // The number is read back from the view, not from the constructor value. A null view or
        // null number stops here without any message.
        val number = view?.getPhoneNumber() ?: return
        if (!PhoneNumberUtil.isSupportedPhoneNumber(number)) {
            view?.showUnsupportedNumberMessage()
            return
        }

        // GRANTED starts the call and DENIED closes the screen. Any other status leaves the screen
        // as it is.
        permissions.requestPermission(Permission.RECORD_AUDIO)
                .subscribeBy {
                    when (it) {
                        PermissionStatus.GRANTED -> startCall(number)
                        PermissionStatus.DENIED -> navigator.closeCurrent()
                        else -> {
                            // no-op
                        }
                    }
                }

    }

    /**
     * Does nothing until a line has loaded. The line id goes to the number screen, whose result
     * reaches the listener set up in onStart.
     */
    fun onContactsClick() {
        selectedLine?.let { line ->
            navigator.navigateForResult(NavigationTarget(Screen.NEW_CALL_NUMBER)
                    .withParam(Param.LINE_ID, line.id))
        }
    }

    fun onCreditsClick() {
        selectedLine?.let { line ->
            view?.showAddCreditsWindow(line)
        }
    }

    /**
     * Calls from the selected line's own number to the dialed number, then replaces this screen
     * with the ongoing-call screen. Without a loaded line, nothing happens.
     */
    private fun startCall(phoneNumber: String) {
        selectedLine?.let {
            callsProvider.startCall(it.phone_number, phoneNumber)
            navigator.navigateTo(Screen.ONGOING_CALL)
                    .closeCurrent()
        }
    }
}
