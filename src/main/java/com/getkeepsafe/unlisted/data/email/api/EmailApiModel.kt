package com.getkeepsafe.unlisted.data.email.api

import com.getkeepsafe.unlisted.domain.email.model.Email

fun EmailUpdate.toDomain(): Email {
    // The server payload has no error state, so every mapped email starts without an error.
    return Email(
            id = id,
            address = email_address,
            isPrimary = primary,
            isVerified = verified,
            hasError = false,
            errorMessage = 0
    )
}
