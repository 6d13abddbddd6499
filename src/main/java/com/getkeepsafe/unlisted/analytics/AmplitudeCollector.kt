/*
 * Sends analytics events, revenue and user properties to an Amplitude client. Events marked for
 * sampling pass through a per-name counter kept in SharedPreferences, so only every tenth
 * occurrence reaches the client, under a name with the rate appended. The companion create
 * initializes the client, opens the sample counter file and builds the collector. Login, signup
 * and purchase calls record nothing here.
 */
package com.getkeepsafe.unlisted.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import com.amplitude.api.Revenue
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.data.analytics.AnalyticsCollector
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvent

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class AmplitudeCollector(
        private val client: AmplitudeClient,
        private val prefs: SharedPreferences,
        private val context: Context) : AnalyticsCollector {
  override val id: String = ID

  override fun trackEvent(event: AnalyticsEvent, properties: Map<String, Any?>?) {
    if (event.sampleEvent) {
      // The counter is keyed by the event name and written to the sample preferences file, so it
      // keeps counting across launches instead of restarting at zero.
      val currentCount = prefs.getInt(event.name, 0)
      val newCount = (currentCount + 1)
      prefs.edit().putInt(event.name, newCount).apply()
      // Example: calls 1 through 9 return here; the 10th gives 10 % 10 == 0 and is logged, and so
      // are the 20th, the 30th and so on.
      if (newCount % EVENT_SAMPLE_RATE != 0) {
        return
      }
    }

    // A null or empty map gives no JSON payload. A map that JSONObject cannot convert is logged as
    // an error, and the event is still sent without properties.
    val json = try {
      if (properties == null || properties.isEmpty())
        null
      else
        JSONObject(properties)
    } catch (e: RuntimeException) {
      Timber.e(e, "Could not convert properties to JSON: props=$properties")
      null
    }

    // A sampled event named "open" is logged as "open_10"; unsampled events keep their name.
    val eventId = if (event.sampleEvent) "${event.name}_$EVENT_SAMPLE_RATE" else event.name

    if (properties == null) {
      Timber.d(eventId)
    } else {
      Timber.d("$eventId: $properties")
    }
    client.logEvent(eventId, json)
  }

  override fun trackLogin(successful: Boolean, errorCode: Int?, errorClass: String?, errorMessage: String?) {}
  override fun trackSignup(method: String, successful: Boolean, errorCode: Int?, errorClass: String?, errorMessage: String?) {}
  override fun trackPurchase(product: Product, successful: Boolean, errorCode: Int?, errorMessage: String?) {}

  /**
   * Track the revenue of a purchased [sku].
   */
  override fun trackRevenue(sku: String, price: Double, orderId: String) {
    // Only the sku and price reach the client; orderId is not passed on.
    client.logRevenueV2(Revenue().setProductId(sku).setPrice(price))
  }

  /**
   * Set a single property on the user's profile
   */
  override fun addUserProperty(property: String, value: Any) {
    try {
      val jsonObject = JSONObject()
      // put throws JSONException for values JSONObject rejects, such as non-finite doubles; that
      // is logged and nothing is sent.
      jsonObject.put(property, value)
      client.setUserProperties(jsonObject)
    } catch (e: JSONException) {
      Timber.e(e, "Could not convert the user property to json: prop=%s, value=%s", property, value)
    }
  }

  /**
   * Set an array property on the user's profile
   */
  override fun setUserPropertyArray(property: String, values: Collection<String>) {
    client.identify(Identify().set(property, JSONArray(values)))
  }

  /**
   * Upload the queued events right away
   */
  override fun flush() {
    client.uploadEvents()
  }

  fun setUserId(userId: String) {
    client.setUserId(userId)
  }

  companion object {
    const val ID = "amplitude"

    const val EVENT_SAMPLE_FILE = "com.kii.safe.analytics.events-samples"
    const val EVENT_SAMPLE_RATE = 10

    const val SWITCHBOARD_USER_SAMPLE_EXP = "analytics-optional-events"

    fun create(app: Application,
               client: AmplitudeClient,
               buildConfigAmplitudeToken: String,
               onFailedInitialization: (Exception) -> Unit): AmplitudeCollector {
      // An initialization failure is handed to the callback, and the collector is still built and
      // returned around the same client.
      try {
        client.initialize(app.applicationContext, buildConfigAmplitudeToken)
        client.enableForegroundTracking(app)
      } catch (e: Exception) {
        onFailedInitialization(e)
      }

      // Sample counters are kept in a private preferences file named by EVENT_SAMPLE_FILE.
      val prefs = app.applicationContext.getSharedPreferences(
          EVENT_SAMPLE_FILE, Context.MODE_PRIVATE)

      return AmplitudeCollector(client, prefs, app.applicationContext)
    }
  }
}
