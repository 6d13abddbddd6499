/*
 * Open, empty base type that Contact extends, so one list can hold mixed items.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

open class ContactListItem
