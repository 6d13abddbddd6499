/*
 * Immutable user record; every field has a default, and created_at defaults to construction time.
 */
package com.getkeepsafe.unlisted.domain.user.model

import java.util.Date

data class User(
     val id: Int = 0,
     val email: String? = null,
     val enabled: Boolean? = null,
     val clientname: String? = null,
     val token: String? = null,
     val created_at: Date = Date()
)
