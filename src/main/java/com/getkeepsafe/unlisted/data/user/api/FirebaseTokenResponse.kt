package com.getkeepsafe.unlisted.data.user.api

/**
 * Represents a basic token response
 */
data class FirebaseTokenResponse(val firebase_token: String)
