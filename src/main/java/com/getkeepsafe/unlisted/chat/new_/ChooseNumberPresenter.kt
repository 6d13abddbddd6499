/*
 * Drives the screen for picking a phone number to use from one line. onStart loads the line for
 * display and checks the contacts permission. If the permission is granted, phone-book contacts
 * are loaded, filtered and sorted into a shared list. If not, an empty list is stored and a single
 * search-contacts prompt is shown. Typing filters that list into letter-grouped rows, with extra
 * rows for a typed number. Every selection path ends in onNumberSelected, which closes the screen
 * with the normalized number and the line id.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.text.Collator

import timber.log.Timber

class ChooseNumberPresenter(private val lineId: Int,
                            private val linesProvider: LinesProvider,
                            private val contactsProvider: ContactsProvider,
                            private val navigator: Navigator,
                            private val permissions: Permissions) : Presenter<ChooseNumberView>() {
    /**
     * Null until the permission check or the contact fetch answers, and onSearchTextChange does
     * nothing while it is null. Once filled by a fetch, it holds only contacts with at least one
     * supported number, in collated name order.
     */
    private var contacts: List<Contact>? = null
    /**
     * True means text mode; onKeyboardIconClick flips it and switches the view to match.
     */
    private var keyboardText = true
    /**
     * Decides in fetchContactsList and onSearchTextChange whether the search-contacts prompt is
     * shown instead of, or above, the list.
     */
    private var contactsPermissionStatus = PermissionStatus.DENIED

    override fun onStart() {
        // Reset on each start, so a status from a previous visit is not used before the new check
        // answers.
        contactsPermissionStatus = PermissionStatus.DENIED

        disposables.add(linesProvider.getLine(lineId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = { view?.showLine(it.line) },
                        onError = {
                            Timber.e(it, "Error getting line")
                            view?.close()
                        }
                ))

        permissions.checkPermission(Permission.READ_CONTACTS)
                .subscribeBy(onSuccess = {
                    contactsPermissionStatus = it
                    if (it == PermissionStatus.GRANTED) {
                        fetchContactsList()
                    } else {
                        // An empty list, not null, lets search still offer typed numbers and the
                        // prompt.
                        contacts = listOf()

                        // Prompt to search contacts
                        view?.showContacts(listOf(SearchContacts()))
                    }
                })

        view?.clearSearchText()
        view?.switchKeyboardToText()
        view?.setClearButtonVisible(false)
    }

    private fun fetchContactsList() {
        disposables.add(contactsProvider.getPhoneBookContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // A contact is kept if any one of its numbers is supported, so a contact with
                    // none is dropped entirely.
                    val supported = it.filter { it.phoneNumbers.any { PhoneNumberUtil.isSupportedPhoneNumber(it.number) } }
                    // The default-locale Collator orders names by language rules rather than raw
                    // character codes.
                    val collator = Collator.getInstance()
                    supported.sortedWith(Comparator { c1, c2 -> collator.compare(c1.name, c2.name) })
                }
                .subscribeBy(
                        onSuccess = {
                            this.contacts = it
                            if (contactsPermissionStatus != PermissionStatus.GRANTED) {
                                // Without the permission only the search contacts item is shown
                                view?.showContacts(listOf(SearchContacts()))
                            } else {
                                view?.showContacts(buildList(it))
                            }
                        },
                        onError = {
                            Timber.e(it, "Error getting contacts")
                            view?.close()
                        }
                ))
    }

    fun onKeyboardIconClick() {
        keyboardText = !keyboardText
        if (keyboardText) {
            view?.switchKeyboardToText()
        } else {
            view?.switchKeyboardToDial()
        }
    }

    fun onClearSearchClick() {
        view?.clearSearchText()
        view?.setClearButtonVisible(false)
    }

    fun onContactClick(contact: Contact) {
        view?.hideKeyboard()
        // Sorting by the type's ordinal lists numbers in the declaration order of their type enum.
        val supported = contact.phoneNumbers
                .filter { PhoneNumberUtil.isSupportedPhoneNumber(it.number) }
                .sortedBy { it.type.ordinal }
        // With exactly one supported number the dialog is skipped. With zero, the dialog still
        // opens, with an empty list.
        if (supported.size == 1) {
            onNumberSelected(supported[0].number)
        } else {
            view?.openNumberSelectDialog(supported)
        }
    }

    fun onSendToNumberClick(sendTo: NewNumber) {
        onNumberSelected(sendTo.number)
    }

    fun onPhoneNumberSelected(number: PhoneNumber) {
        onNumberSelected(number.number)
    }

    fun onSearchContactsClick() {
        // Held in disposables, so a screen left before the answer fetches nothing; onStart checks
        // the permission again.
        disposables.add(permissions.requestPermission(Permission.READ_CONTACTS).subscribeBy(
                onNext = {
                    contactsPermissionStatus = it
                    if (it == PermissionStatus.GRANTED) {
                        fetchContactsList()
                    }
                }
        ))
    }

    fun onSearchTextChange(text: String) {
        // When the normalized text is empty, number matching is skipped and only names can match.
        val normalized = PhoneNumberUtil.normalizePhoneNumber(text)
        view?.setClearButtonVisible(text.isNotEmpty())
        if (contacts != null) {
            val matches = contacts!!.filter {
                // Name matching is a case-sensitive substring test.
                it.name.contains(text) || normalized.isNotEmpty() && it.phoneNumbers.any { it.number.contains(normalized) }
            }
            val items = buildList(matches)
            if (contactsPermissionStatus != PermissionStatus.GRANTED) {
                items.add(0, SearchContacts())
            }
            // Every insert here goes to index 0, so the number row lands above the prompt and the
            // contacts. A valid, supported number adds NewNumber with true. A partial number adds
            // NewNumber with false, but only if no contact matched. Any other valid number adds an
            // UnsupportedNumber row.
            if (PhoneNumberUtil.isValidPhoneNumber(text)) {
                if (PhoneNumberUtil.isSupportedPhoneNumber(text)) {
                    items.add(0, NewNumber(PhoneNumberUtil.formatPhoneNumber(text), true))
                } else if (PhoneNumberUtil.isPartialPhoneNumber(text)) {
                    if (!items.any { it is Contact }) {
                        items.add(0, NewNumber(PhoneNumberUtil.formatPhoneNumber(text), false))
                    }
                } else {
                    items.add(0, UnsupportedNumber(text))
                }
            }
            // The list is empty only when no contact matched, the permission is granted and no
            // number row was added.
            if (items.size > 0) {
                view?.showContacts(items)
            } else {
                view?.showNoContacts()
            }
        }
    }

    /**
     * Returns true only when the text was supported and the screen closed with it; otherwise
     * nothing happens.
     */
    fun onDoneClick(text: String): Boolean {
        if (PhoneNumberUtil.isSupportedPhoneNumber(text)) {
            onNumberSelected(text)
            return true
        }
        return false
    }

    // Puts a letter header before each group of contacts starting with the same letter
    private fun buildList(contacts: List<Contact>): MutableList<ContactListItem> {
        val items = mutableListOf<ContactListItem>()
        // An empty input returns no header at all.
        if (contacts.isEmpty()) {
            return items
        }
        // Headers use the uppercased first letter, so "anna" and "Alex" share the header "A". For
        // example, names anna, Bob, bea give [A, anna, B, Bob, bea].
        items.add(ContactHeader(contacts[0].name.firstLetterCapital()))
        contacts.forEachWithNext({ contact, next ->
            items.add(contact)
            // firstLetterCapital gives "" for an empty name, where substring(0, 1) would throw.
            if (contact.name.firstLetterCapital() != next.name.firstLetterCapital()) {
                items.add(ContactHeader(next.name.firstLetterCapital()))
            }
        })
        // forEachWithNext never passes the last element as the current one, so it is added here. A
        // one-contact list becomes header plus contact.
        items.add(contacts.last())
        return items
    }

    private fun onNumberSelected(number: String) {
        navigator.closeWithResult(mapOf(
                Param.PHONE_NUMBER to PhoneNumberUtil.normalizePhoneNumber(number, true),
                Param.LINE_ID to lineId
        ))
    }
}

/**
 * Returns the first character uppercased, or an empty string for an empty input, making header
 * grouping case-insensitive.
 */
fun String.firstLetterCapital(): String {
    if (this.isEmpty()) {
        return ""
    }
    return this[0].toUpperCase().toString()
}

/**
 * Calls action with each element and the one after it; the last element has no next, so it is
 * never passed first.
 */
fun <T> List<T>.forEachWithNext(action: (T, T) -> Unit) {
    // For sizes 0 and 1 the range is empty and action is never called.
    for (i in 0 until size - 1) {
        action(this[i], this[i + 1])
    }
}
