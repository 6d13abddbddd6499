/*
 * Serializable phone number holding the raw number, its display text and its type.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

import java.io.Serializable

data class PhoneNumber(val number: String,
                       val display: String,
                       val type: PhoneNumberType): Serializable
