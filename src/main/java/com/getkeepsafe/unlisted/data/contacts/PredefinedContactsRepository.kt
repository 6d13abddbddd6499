/*
 * Serves a fixed, in-memory set of special contacts, built once from string and drawable resources
 * when the repository is created. getContacts emits that list, and getContact(phoneNumber)
 * searches it by normalizing the requested number and every listed number with PhoneNumberUtil,
 * with the prefix added, then comparing the results. Every entry uses id 0 and the UNKNOWN number
 * type, so entries differ only in name, numbers, avatar and trailing flags. The requested number
 * is normalized when getContact is called, while the list search runs on subscription.
 */
package com.getkeepsafe.unlisted.data.contacts

import android.content.Context
import com.getkeepsafe.unlisted.data.R
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.ImageRes
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumberType
import com.getkeepsafe.unlisted.domain.contacts.repository.ContactsRepository
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import io.reactivex.Single

class PredefinedContactsRepository(context: Context) : ContactsRepository {

    /**
     * Emits the same list instance, built in init, on every subscription.
     */
    override fun getContacts(): Single<List<Contact>> = Single.fromCallable { predefined }

    override fun getContact(phoneNumber: String): Single<Contact> {
        // Normalized eagerly when getContact is called, before any subscription; only the list
        // search is deferred into the Single.
        val normalizedNumber1 = PhoneNumberUtil.normalizePhoneNumber(phoneNumber, addPrefix = true)
        return Single.fromCallable {
            // The first match wins, so list order decides between entries that share a normalized
            // number; no match makes the Single fail with IllegalArgumentException.
            predefined.firstOrNull { contact ->
                contact.phoneNumbers.any {
                    // Each listed number is normalized the same way as the request before
                    // comparing, including the plus-prefixed copies and the empty number under the
                    // unknown entry.
                    val number2 = PhoneNumberUtil.normalizePhoneNumber(it.number, addPrefix = true)
                    return@any number2 == normalizedNumber1
                }
            } ?: throw IllegalArgumentException("No contact with number $phoneNumber")
        }
    }

    /**
     * Has no initializer here; the init block below assigns it during construction, so it is set
     * before any method can run.
     */
    private val predefined: List<Contact>

    init {
        // Labels come from string resources, so the names and display numbers of the caller-id
        // entries follow the device locale, while the two support entries use fixed text.
        val callRestricted = context.getString(R.string.call_restricted)
        val callBlocked = context.getString(R.string.call_blocked)
        val callUnknown = context.getString(R.string.call_unknown)
        val callAnonymous = context.getString(R.string.call_anonymous)
        val callUnavailable = context.getString(R.string.call_unavailable)

        // Special caller ids: the numbers are the keypad spellings of the matching labels
        predefined = listOf(
                Contact(0, "Unlisted Support", mutableListOf(PhoneNumber("Keepsafe", "Unlisted Support",
                        PhoneNumberType.UNKNOWN)), ImageRes(R.drawable.unlisted_avatar), false, true),
                Contact(0, "Unlisted Support", mutableListOf(PhoneNumber("Unlisted", "Unlisted Support",
                        PhoneNumberType.UNKNOWN)), ImageRes(R.drawable.unlisted_avatar), false, true),
                Contact(0, callRestricted, mutableListOf(
                        PhoneNumber("7378742833", callRestricted, PhoneNumberType.UNKNOWN),
                        PhoneNumber("+7378742833", callRestricted, PhoneNumberType.UNKNOWN)),
                        ImageRes(R.drawable.call_restricted), false, false, true),
                Contact(0, callBlocked, mutableListOf(
                        PhoneNumber("2562533", callBlocked, PhoneNumberType.UNKNOWN),
                        PhoneNumber("+2562533", callBlocked, PhoneNumberType.UNKNOWN)),
                        ImageRes(R.drawable.call_blocked), false, false, true),
                Contact(0, callUnknown, mutableListOf(
                        PhoneNumber("8656696", callUnknown, PhoneNumberType.UNKNOWN),
                        PhoneNumber("+8656696", callUnknown, PhoneNumberType.UNKNOWN),
                        PhoneNumber("", callUnknown, PhoneNumberType.UNKNOWN)),
                        ImageRes(R.drawable.call_unknown), false, false, true),
                Contact(0, callAnonymous, mutableListOf(
                        PhoneNumber("266696687", callAnonymous, PhoneNumberType.UNKNOWN),
                        PhoneNumber("+266696687", callAnonymous, PhoneNumberType.UNKNOWN)),
                        ImageRes(R.drawable.call_anonymous), false, false, true),
                Contact(0, callUnavailable, mutableListOf(
                        PhoneNumber("86282452253", callUnavailable, PhoneNumberType.UNKNOWN),
                        PhoneNumber("+86282452253", callUnavailable, PhoneNumberType.UNKNOWN)),
                        ImageRes(R.drawable.call_unavailable), false, false, true))
    }
}
