package com.getkeepsafe.unlisted.data.user.api

/**
 * Represents an API User Object
 */
data class UserId(val public_id: String)
