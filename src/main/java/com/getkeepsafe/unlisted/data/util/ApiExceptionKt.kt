@file:JvmName("ApiExceptionKt")

package com.getkeepsafe.unlisted.data.util

import retrofit2.Response

/**
 * Same check as the extension below, returned as a function so it can be passed to a map-style
 * call.
 */
fun <T> throwApiErrorOnFailure(): (Response<T>) -> Response<T> = {
  if (!it.isSuccessful) {
    throw ApiException(it.code(), it.message())
  }

  it
}

/**
 * Returns the response unchanged when successful; otherwise throws with its status code and
 * message.
 */
fun <T> Response<T>.throwApiErrorOnFailure(): Response<T> {
  if (!this.isSuccessful) {
    throw ApiException(this.code(), this.message())
  }

  return this
}
