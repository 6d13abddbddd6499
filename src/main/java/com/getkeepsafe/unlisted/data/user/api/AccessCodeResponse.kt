package com.getkeepsafe.unlisted.data.user.api

/**
 * Represents a response from the access code request endpoint
 */
data class AccessCodeResponse(val request_id: String)
