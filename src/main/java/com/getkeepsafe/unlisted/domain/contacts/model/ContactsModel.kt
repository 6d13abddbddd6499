/*
 * Indexes contacts by each normalized phone number; when two contacts share a number, the later
 * one in the list wins.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil

fun List<Contact>.asMap(): Map<String, Contact> {
  val map = hashMapOf<String, Contact>()

  for (contact in this) {
    for (number in contact.phoneNumbers) {
      map[PhoneNumberUtil.normalizePhoneNumber(number.number, true)] = contact
    }
  }

  return map
}
