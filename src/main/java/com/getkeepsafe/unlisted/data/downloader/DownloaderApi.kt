/*
 * Retrofit endpoint that fetches any full URL, given at call time, as a raw body.
 */
package com.getkeepsafe.unlisted.data.downloader

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface DownloaderApi {

    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

}
