package com.getkeepsafe.unlisted.data.analytics

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvent

/**
 * The Analytics class picks a collector for each event by matching this id, so it must be unique
 * across collectors.
 */
interface AnalyticsCollector {
    // Human readable ID of this provider.
    val id: String

    // Track an event
    fun trackEvent(event: AnalyticsEvent, properties: Map<String, Any?>?)

    // Track a signup. This function should ensure that calling it multiple times does not cause us
    // to over-count events. If the event has already been sent, this function should be a no-op.
    //
    // If the error code, error class, and/or error message are specified, this method
    // indicates a signup has failed.
    fun trackSignup(
        method: String,
        successful: Boolean = true,
        errorCode: Int? = null,
        errorClass: String? = null,
        errorMessage: String? = null
    )

    // Track a login. This function should ensure that calling it multiple times does not cause us
    // to over-count events. If the event has already been sent, this function should be a no-op.
    //
    // If an error message (or error class/error code) is specified, this method indicates a login
    // has failed.
    fun trackLogin(
        successful: Boolean = true,
        errorCode: Int? = null,
        errorClass: String? = null,
        errorMessage: String? = null
    )

    // Track a purchase. This function should ensure that calling it multiple times does not cause us
    // to over-count events. If the event has already been sent, this function should be a no-op.
    //
    // If an error message (or error code) is specified, this method indicates a purchase
    // has failed.
    fun trackPurchase(
        product: Product,
        successful: Boolean = true,
        errorCode: Int? = null,
        errorMessage: String? = null
    )

    // Track any sources of revenue in USD
    fun trackRevenue(sku: String, price: Double, orderId: String)

    // Add (accumulate) property to the user
    fun addUserProperty(property: String, value: Any)

    // Set an array of properties.
    fun setUserPropertyArray(property: String, values: Collection<String>)

    // Force the collector to send out any pending events
    fun flush()
}
