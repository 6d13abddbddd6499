@file:JvmName("TokenDtoKt")

package com.getkeepsafe.unlisted.data.user.model

import com.getkeepsafe.unlisted.domain.user.model.IceServer
import com.getkeepsafe.unlisted.domain.user.model.TwilioAccess

/**
 * Keeps the order of ice_servers.
 */
internal fun TokenDto.asDomain() = TwilioAccess(access_token, ice_servers.map { it.asDomain() })

internal fun IceServerDto.asDomain() = IceServer(url, username, credential)
