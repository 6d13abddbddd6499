/*
 * Declares the Retrofit endpoints for listing, adding, deleting, re-verifying and promoting a
 * user's email addresses; Retrofit builds the implementation from these annotations.
 */
package com.getkeepsafe.unlisted.data.email.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface EmailAPI {
    @GET("/emails")
    fun getEmails(): Single<List<EmailUpdate>>

    /**
     * Form-encoded, so the address is sent as an email_address form field rather than a request
     * body object.
     */
    @FormUrlEncoded
    @POST("/emails")
    fun addEmail(
            @Field("email_address") address: String
    ): Completable

    @DELETE("/emails/{id}")
    fun deleteEmail(
            @Path("id") emailId: String
    ): Completable

    @POST("/emails/{id}/resend_verification")
    fun resendVerification(
            @Path("id") emailId: String
    ): Completable

    @PUT("/emails/{id}/make_primary")
    fun makePrimary(
            @Path("id") emailId: String
    ): Completable
}
