/*
 * Declares the analytics operations callers use: event tracking, revenue, login outcomes, user
 * properties and flushing pending events.
 */
package com.getkeepsafe.unlisted.data.analytics

import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvent

interface IAnalytics {
    fun track(event: AnalyticsEvent, properties: Map<String, *>?)
    /**
     * In Analytics, zero pairs become a null property map rather than an empty one.
     */
    fun track(event: AnalyticsEvent, vararg props: Pair<String, Any?>)
    fun trackRevenue(sku: String, priceInUsd: Double, orderId: String)
    fun trackLogin(
        successful: Boolean = true,
        errorCode: Int? = null,
        errorClass: String? = null,
        errorMessage: String? = null
    )
    fun addUserProperty(key: String, value: Any)
    fun setUserPropertyArray(property: String, values: List<String>)
    fun flush()
}
