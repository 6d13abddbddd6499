/*
 * Fixed set of labels that a PhoneNumber carries as its type.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

enum class PhoneNumberType {
  MAIN, HOME, MOBILE, WORK, OTHER, UNKNOWN
}
