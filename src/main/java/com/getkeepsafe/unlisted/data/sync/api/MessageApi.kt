/*
 * Declares Retrofit endpoints that delete, mark read and send text messages; each returns a Call
 * that the caller must execute or enqueue.
 */
package com.getkeepsafe.unlisted.data.sync.api

import com.getkeepsafe.unlisted.data.sync.model.MessagesIds
import com.getkeepsafe.unlisted.data.sync.model.SendMessageResult

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap

interface MessageApi {

    companion object {
        /**
         * HTTP status code 402, Payment Required.
         */
        const val RESPONSE_PAYMENT_REQUIRED = 402
    }

    @HTTP(method = "DELETE", path = "/text_message/delete", hasBody = true)
    fun deleteMessages(@Body messagesIds: MessagesIds): Call<ResponseBody>

    @HTTP(method = "PUT", path = "/text_message/read", hasBody = true)
    fun markMessagesRead(@Body messagesIds: MessagesIds): Call<ResponseBody>

    @Multipart
    @POST("/text_message/create/?no_credits=true")
    fun sendMediaMessage(@PartMap params: Map<String, @JvmSuppressWildcards RequestBody?>): Call<SendMessageResult>

    @FormUrlEncoded
    @POST("/text_message/create/?no_credits=true")
    fun sendTextMessage(
            @Field("line_id") lineId: Int,
            @Field("to_number") toNumber: String,
            @Field("message_body") messageBody: CharSequence
    ): Call<SendMessageResult>
}
