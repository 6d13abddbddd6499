/*
 * Pairs an access token with the ICE servers that go with it.
 */
package com.getkeepsafe.unlisted.domain.user.model

data class TwilioAccess(
    val accessToken: String,
    val iceServers: List<IceServer>
)
