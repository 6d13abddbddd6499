package com.getkeepsafe.unlisted.data.email.api

import com.getkeepsafe.unlisted.domain.email.model.Email

fun EmailUpdate.toDomain(): Email {
    // The server payload has no deletion or sync state, so every mapped email starts as not
    // deleted with lastSync 0.
    return Email(
            id = id,
            email = email_address,
            primary = primary,
            verified = verified,
            deleted = false,
            lastSync = 0
    )
}
