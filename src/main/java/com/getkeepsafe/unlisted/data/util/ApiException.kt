/*
 * Turns unsuccessful Retrofit responses into an ApiException carrying the status code, with 5xx
 * codes marked transient; both helpers return successful responses unchanged.
 */
package com.getkeepsafe.unlisted.data.util

import retrofit2.Response

class ApiException(val statusCode: Int, message: String?) : RuntimeException(message(statusCode, message)) {
  val isTransient: Boolean
    get() = statusCode >= 500

  companion object {
    private fun message(statusCode: Int, message: String?): String {
      // For example, 503 with "Unavailable" gives "503 Unavailable", and a null message gives just
      // "503".
      return message?.let { "$statusCode $message" } ?: statusCode.toString()
    }
  }
}

fun <T> throwApiErrorOnFailure(): (Response<T>) -> Response<T> = {
  if (!it.isSuccessful) {
    throw ApiException(it.code(), it.message())
  }

  it
}

fun <T> Response<T>.throwApiErrorOnFailure(): Response<T> {
  if (!isSuccessful) {
    throw ApiException(code(), message())
  }

  return this
}
