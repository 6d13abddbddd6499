/*
 * Contact list item with no data of its own; instances compare by identity.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem

class SearchContacts : ContactListItem()
