/*
 * Declares the Retrofit endpoints for voicemails and line greetings, which the repository calls.
 * Paths that start with a slash resolve from the host root, while the request_new_greeting path
 * resolves against the base URL's own path.
 */
package com.getkeepsafe.unlisted.data.voicemails

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Path

interface VoicemailsApi {
    @FormUrlEncoded
    @PUT("/voicemail/heard/")
    fun markAsHeard(@Field("id") id: Long): Observable<Response<Void>>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/voicemail/delete", hasBody = true)
    fun delete(@Field("id") id: Long): Call<ResponseBody>

    @GET("/lines/{id}/voicemail_greetings")
    fun getVoicemailGreeting(@Path("id") lineId: Int): Single<List<String>>

    @FormUrlEncoded
    @POST("voicemail/request_new_greeting")
    fun requestNewGreeting(@Field("line_id") lineId: Int): Single<String>

    @Multipart
    @PUT("/lines/{id}/voicemail_greetings")
    fun uploadVoicemailGreeting(@Path("id") lineId: Int,
                                @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): Single<Response<Void>>

    @DELETE("/lines/{id}/voicemail_greetings")
    fun deleteVoicemailGreeting(@Path("id") lineId: Int): Single<Response<Void>>
}
