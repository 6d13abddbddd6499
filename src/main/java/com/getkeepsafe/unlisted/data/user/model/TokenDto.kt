/*
 * Maps a token response to the domain TwilioAccess, converting each ICE server entry.
 */
package com.getkeepsafe.unlisted.data.user.model

import com.getkeepsafe.unlisted.domain.user.model.IceServer
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess

data class TokenDto(val access_token: String, val ice_servers: List<IceServerDto>)

/**
 * map keeps the order of ice_servers.
 */
internal fun TokenDto.asDomain() = TwilioAccess(access_token, ice_servers.map { it.asDomain() })

internal fun IceServerDto.asDomain() = IceServer(url, username, credential)
