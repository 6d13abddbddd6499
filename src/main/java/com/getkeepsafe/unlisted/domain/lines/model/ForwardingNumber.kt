/*
 * Immutable record of a forwarding phone number with its id, name and description.
 */
package com.getkeepsafe.unlisted.domain.lines.model

data class ForwardingNumber(
        val id: Long,
        val phoneNumber: String,
        val friendlyName: String,
        val description: String)
