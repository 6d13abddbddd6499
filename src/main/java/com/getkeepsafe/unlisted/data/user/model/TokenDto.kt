package com.getkeepsafe.unlisted.data.user.model

/**
 * Access token and ICE servers; an empty list is allowed.
 */
data class TokenDto(val access_token: String, val ice_servers: List<IceServerDto>)
