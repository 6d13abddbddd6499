/*
 * Public builder for AnalyticsEvent whose defaults match the private one in AnalyticsEvents,
 * except it omits showToast, leaving the data class default of true.
 */
package com.getkeepsafe.unlisted.domain.analytics

object Events {

  //#####
  // Public Methods
  //#####

  fun e(
      name: String,
      sampleEvent: Boolean = false,
      collectors: List<String> = AMPLITUDE_ONLY,
      switchboardControlled: Boolean = false,
      numericalMetric: Boolean = false): AnalyticsEvent =
          AnalyticsEvent(
              name = name,
              sampleEvent = sampleEvent,
              collectors = collectors,
              switchboardControlled = switchboardControlled,
              numericalMetric = numericalMetric)
}
