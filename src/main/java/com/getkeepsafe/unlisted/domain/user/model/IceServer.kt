/*
 * Describes one ICE server by its URL, with an optional username and credential.
 */
package com.getkeepsafe.unlisted.domain.user.model

data class IceServer(
    val url: String,
    val username: String?,
    val credential: String?
)
