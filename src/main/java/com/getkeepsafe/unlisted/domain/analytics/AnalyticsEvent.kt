package com.getkeepsafe.unlisted.domain.analytics

/**
 * @param collectors Specifies which analytics collectors, if any, should
 *   handle the event. Possible values include the COLLECTOR_ID constants.
 *   By default, events will only log to Amplitude.
 */
data class AnalyticsEvent(
    val name: String,
    val sampleEvent: Boolean,
    val collectors: List<String>,
    val switchboardControlled: Boolean,
    val numericalMetric: Boolean,
    val showToast: Boolean = true
)
