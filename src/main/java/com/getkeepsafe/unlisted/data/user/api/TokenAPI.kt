/*
 * Requests a voice access token; the include_ice=1 query is fixed in the path, so every call sends
 * it.
 */
package com.getkeepsafe.unlisted.data.user.api

import com.getkeepsafe.unlisted.data.user.model.TokenDto

import io.reactivex.Single

import retrofit2.http.GET

interface TokenAPI {
    @GET("/tokens/twilio_voice?include_ice=1")
    fun getTwilioAccessToken(): Single<TokenDto>
}
