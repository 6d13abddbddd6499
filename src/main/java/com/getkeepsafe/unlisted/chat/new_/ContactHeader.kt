/*
 * A letter header row placed before contacts sharing that initial.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem

data class ContactHeader(val title: String) : ContactListItem()
