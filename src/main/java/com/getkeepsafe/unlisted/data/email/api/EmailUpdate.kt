/*
 * One email entry as returned by the server's email list endpoint.
 */
package com.getkeepsafe.unlisted.data.email.api

data class EmailUpdate(
        val id: String,
        val email_address: String,
        val verified: Boolean,
        val primary: Boolean
)
