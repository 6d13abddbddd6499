/*
 * Declares Retrofit GET endpoints: one for full account sync info, incremental syncs for messages,
 * calls, voicemails and forwarding lines keyed by change tokens, and one for a line's voicemail
 * greetings.
 */
package com.getkeepsafe.unlisted.data.sync.api

import com.getkeepsafe.unlisted.data.sync.model.CallsResult
import com.getkeepsafe.unlisted.data.sync.model.ForwardingNumbersResult
import com.getkeepsafe.unlisted.data.sync.model.MessagesResult
import com.getkeepsafe.unlisted.data.sync.model.SyncResult
import com.getkeepsafe.unlisted.data.sync.model.VoicemailsResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SyncApi {
    @GET("/sync/info/?no_user=true&no_plan=true&packages=1")
    fun syncData(): Call<SyncResult>

    @GET("/sync/messages/")
    fun syncMessages(@Query("change_token") token: String?): Call<MessagesResult>

    @GET("/sync/calls/")
    fun syncCalls(@Query("change_token") token: String?): Call<CallsResult>

    @GET("/sync/voicemails/")
    fun syncVoicemails(@Query("change_token") token: String?): Call<VoicemailsResult>

    @GET("/sync/external_numbers/")
    fun syncForwardingLines(@Query("change_token") token: String?): Call<ForwardingNumbersResult>

    @GET("/lines/{id}/voicemail_greetings")
    fun getVoicemailGreeting(@Path("id") lineId: Int): Call<List<String>>
}
