/*
 * Retrofit interface that posts a purchase receipt as a form to the payments endpoint and returns
 * the raw HTTP response as an Rx Single.
 */
package com.getkeepsafe.unlisted.billing

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

internal interface PaymentsApi {

    @FormUrlEncoded
    @POST("/payments")
    fun submitPayment(
            @Field("product_id") productId: String,
            @Field("package_id") packageId: String?,
            @Field("receipt") receipt: String,
            @Query("provider") provider: String = "google"): Single<Response<Void>>

    companion object {
        // HTTP status 409 (Conflict), used here to mark an invalid receipt.
        const val RESPONSE_INVALID_RECEIPT = 409
    }
}
