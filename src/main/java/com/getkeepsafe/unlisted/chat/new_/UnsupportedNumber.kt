/*
 * Contact list item holding just a number string, compared by value.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem

data class UnsupportedNumber(
        val number: String
) : ContactListItem()
