/*
 * Describes a serializable contact list entry; phoneNumbers is mutable and defaults to empty, and
 * isPhoneContact is the only flag without a default.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

import java.io.Serializable

data class Contact(
        val id: Int,
        val name: String,
        val phoneNumbers: MutableList<PhoneNumber> = mutableListOf(),
        val avatar: Image?,
        val isPhoneContact: Boolean,
        val isKeepsafeContact: Boolean = false,
        val isSpecialContact: Boolean = false): ContactListItem(), Serializable
