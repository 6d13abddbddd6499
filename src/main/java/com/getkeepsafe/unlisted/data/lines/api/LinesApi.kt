/*
 * Declares the Retrofit endpoints for forwarding lines, the user's lines, available-number
 * searches, subscription upgrades, welcome messages and credits. Form-encoded calls send their
 * arguments as form fields, and GET searches send them as query parameters. Most calls return a
 * raw Response<Void>, so a non-2xx status arrives as an emitted Response rather than an error, and
 * callers must check the status code themselves.
 */
package com.getkeepsafe.unlisted.data.lines.api

import com.getkeepsafe.unlisted.domain.lines.model.AvailableLinesResult
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface LinesApi {
    @FormUrlEncoded
    @POST("/forwarding_lines/create")
    fun addForwardingLine(@Field("phone_number") phoneNumber: String,
                          @Field("friendly_name") friendlyName: String,
                          @Field("enabled") enabled: Boolean,
                          @Field("description") description: String): Single<AddForwardingNumberResult>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/forwarding_lines/delete/", hasBody = true)
    fun deleteForwardingLine(@Field("id") id: Long): Observable<Response<Void>>

    @FormUrlEncoded
    @POST("/lines/")
    fun createLine(@Field("phone_number") number: String,
                   @Field("description") description: String,
                   @Field("package_id") packageId: String): Observable<Response<Void>>

    /**
     * Kotlin default values are not seen by Java callers or by Retrofit itself; Kotlin callers who
     * omit forwardingLineId or notificationType send 0.
     */
    @PUT("/lines/update/")
    @FormUrlEncoded
    fun updateLine(@Field("id") id: Int,
                   @Field("description") description: String,
                   @Field("enabled") enabled: Boolean,
                   @Field("send_to_vm") sendToVoicemail: Boolean,
                   @Field("forwarding_line_id") forwardingLineId: Int = 0,
                   @Field("color") color: String?,
                   @Field("notification_type") notificationType: Int = 0): Observable<Response<Void>>

    /**
     * Same body-carrying DELETE as deleteForwardingLine, sending the line id as a form field.
     */
    @HTTP(method="DELETE", path="/lines/delete/", hasBody = true)
    @FormUrlEncoded
    fun deleteLine(@Field("id") id: Int): Observable<Response<Void>>

    /**
     * This overload and the next search the same endpoint, one by coordinates and one by area
     * code, with local defaulting to true.
     */
    @GET("/lines/available/")
    fun getAvailableLines(@Query("latitude") latitude: Double,
                          @Query("longitude") longitude: Double,
                          @Query("contains") pattern: String,
                          @Query("local") local: Boolean = true): Single<AvailableLinesResult>

    @GET("/lines/available/")
    fun getAvailableLines(@Query("area_code") areaCode: String,
                          @Query("contains") pattern: String,
                          @Query("local") local: Boolean = true): Single<AvailableLinesResult>

    /**
     * Same endpoint as the coordinate search above but without the local parameter, and returned
     * as an Observable instead of a Single.
     */
    @GET("/lines/available/")
    fun getAvailableLinesByLocation(@Query("latitude") latitude: Double,
                                    @Query("longitude") longitude: Double,
                                    @Query("contains") pattern: String): Observable<AvailableLinesResult>

    @FormUrlEncoded
    @POST("/lines/upgrade_to_subscription")
    fun upgradeToSubscription(@Field("id") lineId: Int,
                              @Field("package_id") packageId: String): Observable<Response<Void>>

    /**
     * Has no form fields, so it is not form-encoded; the line id goes only in the path.
     */
    @PUT("/lines/{id}/send_welcome_message")
    fun requestWelcomeMessage(@Path("id") id: Int): Single<Response<Void>>

    /**
     * When both defaults are used, a Kotlin caller requests one credit of type lines.
     */
    @FormUrlEncoded
    @POST("/credits/")
    fun addEmployeeCredit(@Field("type") productType: String = "lines",
                          @Field("amount") amount: Int = 1): Observable<Response<Void>>
}
