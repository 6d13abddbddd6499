/*
 * Declares the account endpoints for Retrofit: sign-up, login with an emailed access code, token
 * refresh, and device and push-token registration. Each returns an RxJava type that sends the
 * request when subscribed. Login takes the request_id that requestAccessCode returned along with
 * the code the user entered.
 */
package com.getkeepsafe.unlisted.data.user.api

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Account related APIs
 */
interface AccountAPI {

    @FormUrlEncoded
    @POST("/auth/signup")
    fun signup(
            @Field("email") email: String,
            @Field("device_id") deviceId: String,
            @Field("device_model") deviceModel: String,
            @Field("country") country: String
    ): Single<AuthResponse>

    @FormUrlEncoded
    @POST("/auth/login")
    fun login(
            @Field("email") email: String,
            @Field("request_id") requestId: String,
            @Field("access_code") accessCode: String,
            @Field("device_id") deviceId: String,
            @Field("device_model") deviceModel: String,
            @Field("country") country: String
    ): Single<AuthResponse>

    @FormUrlEncoded
    @POST("/auth/request_access_code")
    fun requestAccessCode(@Field("email") email: String, @Field("device_id") deviceId: String): Single<AccessCodeResponse>

    @FormUrlEncoded
    @POST("/auth/refresh")
    fun refreshToken(
            @Field("device_id") deviceId: String,
            @Field("refresh_token") refreshToken: String
    ): Single<AuthTokens>

    @FormUrlEncoded
    @PUT("/devices")
    fun registerFcmToken(
            @Field("fcm_token") token: String,
            @Field("device_model") deviceModel: String,
            @Field("country") country: String
    ): Completable

    /**
     * The token goes as a query parameter on a PUT with no form body, unlike registerFcmToken,
     * which sends it as a form field.
     */
    @PUT("/account/manifest/fcm/")
    fun setPushToken(@Query("fcm_token") token: String): Single<String>

    @GET("/tokens/firebase")
    fun getFirebaseToken(): Single<FirebaseTokenResponse>

    companion object {
        // 441 is not a registered HTTP status; it is exposed so callers can compare it with an
        // error response's code.
        const val CREATE_ACCOUNT_RESPONSE_ACCOUNT_EXISTS = 441
    }
}
