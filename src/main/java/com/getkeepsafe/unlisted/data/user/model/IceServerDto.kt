/*
 * One ICE server entry from a token response; username and credential may be absent.
 */
package com.getkeepsafe.unlisted.data.user.model

data class IceServerDto(
    val url: String,
    val username: String?,
    val credential: String?
)
