package com.getkeepsafe.unlisted.data.util

class ApiException(val statusCode: Int, message: String?) : RuntimeException(message(statusCode, message)) {
  /**
   * Any status of 500 or above counts as transient; 4xx and lower never do.
   */
  val isTransient: Boolean
    get() = statusCode >= 500

  companion object {
    private fun message(statusCode: Int, message: String?): String {
      // A null message gives just the code, e.g. "404"; otherwise "404 Not Found".
      return message?.let { "$statusCode $message" } ?: statusCode.toString()
    }
  }
}
