package com.getkeepsafe.unlisted.data.user.api

/**
 * Represents an auth token and an accompanying refresh token
 */
data class AuthTokens(
        val auth_token: String,
        val refresh_token: String
)
