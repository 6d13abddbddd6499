/*
 * Reads the device's phone-number rows from the Android contacts provider and folds them into one
 * Contact per contact id, each holding every number row for that id. getContacts runs the query
 * inside a Single, so the read happens on subscription, and any failure yields an empty list
 * instead of an error. getContact(phoneNumber) reuses that full list and matches by normalizing
 * both the requested number and each stored number with PhoneNumberUtil, with the prefix added.
 * Provider type codes become PhoneNumberType values through mapNumberType.
 */
package com.getkeepsafe.unlisted.data.contacts

import android.content.Context
import android.provider.ContactsContract
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.ImageUrl
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumberType
import com.getkeepsafe.unlisted.domain.contacts.repository.ContactsRepository
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import io.reactivex.Single

class PhoneContactsRepository(context: Context) : ContactsRepository {
    private val contentResolver = context.contentResolver

    /**
     * Column order here does not matter for reading, because every column is looked up by name
     * with getColumnIndex after the query.
     */
    private val phonesProjection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID)

    /**
     * Emits the grouped contacts, or an empty list if the query returns no cursor or anything else
     * throws, so subscribers get an empty result rather than an error.
     */
    override fun getContacts(): Single<List<Contact>> =
            Single.fromCallable {
                // Only rows that have a normalized number are selected; a null cursor is turned
                // into an exception, which the onErrorReturn below converts into an empty list.
                val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phonesProjection,
                        "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} IS NOT NULL", null, null)
                        ?: throw IllegalStateException("Cursor is null!")

                // Keyed by contact id so that rows for the same contact merge; HashMap keeps no
                // order, so the returned list does not follow the provider's row order.
                val shortContactsMap = HashMap<Int, Contact>()

                val displayNameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val thumbUrlIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                val normalizedNumberIndex = phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                val numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val typeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                val idIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)

                // Example: rows (id 5, mobile), (id 5, work) and (id 9, home) produce two
                // contacts, id 5 with two numbers and id 9 with one.
                while (phones.moveToNext()) {
                    val id = phones.getInt(idIndex)
                    val contact: Contact? = shortContactsMap[id]

                    if (contact != null) {
                        // Later rows for a known id only append a number; name and avatar stay as
                        // read from that id's first row, and null number strings become empty
                        // strings.
                        contact.phoneNumbers.add(PhoneNumber(phones.getString(normalizedNumberIndex) ?: "",
                                phones.getString(numberIndex) ?: "",
                                mapNumberType(phones.getInt(typeIndex))))
                    } else {
                        // The first row for an id creates the contact with a mutable number list
                        // so that later rows can append to it; a missing thumbnail leaves avatar
                        // null.
                        shortContactsMap.put(phones.getInt(idIndex), Contact(
                                id = phones.getInt(idIndex),
                                name = phones.getString(displayNameIndex) ?: "",
                                phoneNumbers = mutableListOf(PhoneNumber(phones.getString(normalizedNumberIndex) ?: "",
                                        phones.getString(numberIndex) ?: "",
                                        mapNumberType(phones.getInt(typeIndex)))),
                                avatar = phones.getString(thumbUrlIndex)?.let { ImageUrl(it) },
                                isPhoneContact = true))
                    }
                }
                // The cursor is closed only after the loop completes; the map's values are then
                // copied into the emitted list.
                phones.close()
                shortContactsMap.values.toList()
            }.onErrorReturn { emptyList() }

    /**
     * Loads every contact on each call and returns the first one with any stored number that
     * normalizes to the same string as the requested one; with no match the Single fails with
     * IllegalArgumentException. Because getContacts turns errors into an empty list, a failed
     * query also ends in this no-match error.
     */
    override fun getContact(phoneNumber: String): Single<Contact> {
        val normalizedNumber1 = PhoneNumberUtil.normalizePhoneNumber(phoneNumber, addPrefix = true)
        return getContacts()
                .map { contacts ->
                    contacts.firstOrNull { contact ->
                        contact.phoneNumbers.any {
                            // The stored display number, not the provider's normalized column, is
                            // normalized here, so both sides of the comparison go through the same
                            // PhoneNumberUtil call.
                            val number2 = PhoneNumberUtil.normalizePhoneNumber(it.number, addPrefix = true)
                            return@any number2 == normalizedNumber1
                        }
                    } ?: throw IllegalArgumentException("No contact with number $phoneNumber")
                }
    }

    private fun getContact(contactId: Int): Contact {
        val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phonesProjection,
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = $contactId", null, null)
                ?: throw IllegalStateException("Cursor is null!")

        var contactRef: Contact? = null

        val displayNameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val thumbUrlIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
        val normalizedNumberIndex = phones.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
        val numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val typeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
        val idIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)

        while (phones.moveToNext()) {
            val contact: Contact? = contactRef

            if (contact != null) {
                contact.phoneNumbers.add(PhoneNumber(phones.getString(normalizedNumberIndex) ?: "",
                        phones.getString(numberIndex) ?: "",
                        mapNumberType(phones.getInt(typeIndex))))
            } else {
                contactRef = Contact(
                        id = phones.getInt(idIndex),
                        name = phones.getString(displayNameIndex) ?: "",
                        phoneNumbers = mutableListOf(PhoneNumber(phones.getString(normalizedNumberIndex) ?: "",
                                phones.getString(numberIndex) ?: "",
                                mapNumberType(phones.getInt(typeIndex)))),
                        avatar = phones.getString(thumbUrlIndex)?.let { ImageUrl(it) },
                        isPhoneContact = true)
            }
        }
        phones.close()
        return contactRef ?: throw IllegalArgumentException("No contact with id $contactId")
    }

    private fun trimNumber(number: String) =
            number.replace(" ", "").replace("-", "")

    /**
     * Maps the five provider type codes listed below; any other code falls back to OTHER.
     */
    private fun mapNumberType(type: Int) =
            when (type) {
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> PhoneNumberType.OTHER
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> PhoneNumberType.HOME
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> PhoneNumberType.MOBILE
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> PhoneNumberType.WORK
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> PhoneNumberType.MAIN
                else -> PhoneNumberType.OTHER
            }
}
