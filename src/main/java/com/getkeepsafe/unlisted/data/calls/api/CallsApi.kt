/*
 * Retrofit contract for call endpoints: a form-encoded POST that looks up call details by the
 * caller's number, and a form-encoded DELETE that sends the record id in the request body.
 */
package com.getkeepsafe.unlisted.data.calls.api

import com.getkeepsafe.unlisted.domain.calls.model.CallInfo
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HTTP
import retrofit2.http.POST

interface CallsApi {

    @FormUrlEncoded
    @POST("/call/info")
    fun getCallInfo(@Field("from_number") phoneNumber: String): Single<CallInfo>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/call/delete", hasBody = true)
    fun delete(@Field("id") id: Long): Call<ResponseBody>

}
