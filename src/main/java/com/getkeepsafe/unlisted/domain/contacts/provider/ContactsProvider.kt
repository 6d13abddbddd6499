/*
 * Merges contacts from a phone-book repository and a predefined repository, and turns failures
 * into empty lists or a placeholder contact. A lookup by number tries the predefined source first,
 * then the phone book, and finally builds a contact from the number itself.
 */
package com.getkeepsafe.unlisted.domain.contacts.provider

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumberType
import com.getkeepsafe.unlisted.domain.contacts.repository.ContactsRepository
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil

import io.reactivex.Single
import io.reactivex.rxkotlin.Singles

class ContactsProvider(private val phoneContactsRepository: ContactsRepository,
                       private val predefinedContactsRepository: ContactsRepository) {

  /**
   * Waits for both sources and puts phone contacts before predefined ones; an error from either
   * source yields an empty list, not partial results.
   */
  fun getContacts(): Single<List<Contact>> =
          Singles.zip(phoneContactsRepository.getContacts(),
                  predefinedContactsRepository.getContacts())
                  { phone, predefined ->
                    mutableListOf<Contact>()
                            .apply {
                              addAll(phone)
                              addAll(predefined)
                            }.toList()
                  }
                  .onErrorResumeNext { Single.just(listOf()) }

  /**
   * Reads the phone book only; an error becomes an empty list.
   */
  fun getPhoneBookContacts(): Single<List<Contact>> =
          phoneContactsRepository.getContacts().onErrorResumeNext { Single.just(listOf()) }

  fun getContact(phoneNumber: String): Single<Contact> =
          predefinedContactsRepository.getContact(phoneNumber)
                  .onErrorResumeNext {
                    // If the phone book also fails, this returns a placeholder with id 0 whose
                    // name and display text are the formatted number.
                    phoneContactsRepository.getContact(phoneNumber).onErrorReturn {
                      Contact(
                              id = 0,
                              name = PhoneNumberUtil.formatPhoneNumber(phoneNumber),
                              phoneNumbers = mutableListOf(PhoneNumber(
                                      phoneNumber,
                                      PhoneNumberUtil.formatPhoneNumber(phoneNumber),
                                      PhoneNumberType.MAIN)),
                              avatar = null,
                              isPhoneContact = false
                      )
                    }
                  }
}
