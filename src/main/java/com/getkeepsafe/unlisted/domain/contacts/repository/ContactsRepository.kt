/*
 * Declares RxJava lookups that return either one contact matched by phone number or the full
 * contact list, each as a single result.
 */
package com.getkeepsafe.unlisted.domain.contacts.repository

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import io.reactivex.Single

interface ContactsRepository {
    fun getContact(phoneNumber: String): Single<Contact>
    fun getContacts(): Single<List<Contact>>
}
