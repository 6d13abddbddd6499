/*
 * Contact list item carrying a raw number string and an enabled flag.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem

data class NewNumber(
        val number: String,
        val enabled: Boolean
) : ContactListItem()
