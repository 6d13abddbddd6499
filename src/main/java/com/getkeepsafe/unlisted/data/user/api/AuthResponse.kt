package com.getkeepsafe.unlisted.data.user.api

/**
 * Represents a response to a create user account or login request
 */
data class AuthResponse(
        val user: UserId,
        val auth: AuthTokens
)
