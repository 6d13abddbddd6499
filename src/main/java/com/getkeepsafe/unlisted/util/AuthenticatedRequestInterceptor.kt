/*
 * OkHttp interceptor that adds language, user-agent, auth and version headers to each request, and
 * on a 401 refreshes the token once and retries. The repository is fetched through the lambda on
 * every call, and the refresh blocks the calling thread. If the refresh fails with an HTTP error
 * of 400 or more, stored auth is cleared and the process exits. Any other failure falls through
 * and returns the original 401.
 */
package com.getkeepsafe.unlisted.util

import android.os.Build
import android.os.LocaleList
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import java.util.Locale
import kotlin.math.max
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException

class AuthenticatedRequestInterceptor(
  private val userRepositoryAccess: () -> UserRepository
) : Interceptor {
  /**
   * Computed once at construction, so later changes to the device locale are not reflected.
   */
  private val languages: String = getLanguages()

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val builder = request.newBuilder()

    val userRepository = userRepositoryAccess()
    val authToken = userRepository.authToken()
    // A null token is sent as an empty value rather than leaving the header out.
    addHeaders(authToken ?: "", builder)

    val response = chain.proceed(builder.build())

    if (response.code() == 401) {
      // Refresh the auth token and retry the request with the new auth
      try {
        val newToken = userRepository.refreshToken().blockingGet()

        val newRequest = request.newBuilder()
        addHeaders(newToken, newRequest)

        // The 401 is done with once the retry goes out, so its body and connection are released.
        response.close()
        // The retry's response is returned as is, even if it is another 401, so refreshing happens
        // at most once per request.
        return chain.proceed(newRequest.build())
      } catch (e: Exception) {
        // The refresh itself was rejected: drop the stored auth and quit
        if (e is HttpException && e.code() >= 400) {
          userRepository.clearAuth()
          System.exit(0)
        }
      }
    }

    // Also reached when the refresh fails with a non-HTTP exception, returning the original 401.
    return response
  }

  /**
   * header replaces any existing value with the same name, so these headers are set exactly once.
   */
  private fun addHeaders(authToken: String, builder: Request.Builder) {
    with (builder) {
      header("Accept-Language", languages)
      header("User-Agent", "Unlisted/2021.01 (com.unlistedmobile.unlisted; build:2021001; Android ${Build.VERSION.SDK_INT})")
      header("Authorization", "Token token=$authToken")
      header("x-ul-version", "android/com.unlistedmobile.unlisted/2021001")
    }
  }

  private fun getLanguages(): String {
    val languages = mutableListOf<Locale>()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      val defaults = LocaleList.getDefault()

      for (i in 0 until defaults.size()) {
        languages += defaults[i]
      }
    } else {
      languages += Locale.getDefault()
    }

    // Quality drops by 0.1 per position with a floor of 0.1, for example
    // "en-US;q=1.0,de-DE;q=0.9"; every locale from index 9 on gets 0.1.
    return languages.mapIndexed { index, locale ->
      "${locale.toLanguageTag()};q=${max(1 - (index * 0.1), 0.1)}"
    }.joinToString(",")
  }
}
