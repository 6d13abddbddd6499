/*
 * Forwards analytics calls to a set of collectors held by id. Generic events reach only the
 * collectors whose ids the event names, while signup, login, purchase, revenue, user property and
 * flush calls reach every registered collector. Events flagged showToast are also pushed, as name
 * and properties, to an optional debug relay before dispatch, and each call is logged through
 * Timber.
 */
package com.getkeepsafe.unlisted.data.analytics

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvent
import com.jakewharton.rxrelay2.PublishRelay
import timber.log.Timber

class Analytics(
    collectorInstances: Set<AnalyticsCollector>,
    private val analyticsDebugRelay: PublishRelay<Pair<String, Map<String, *>?>>? = null
) : IAnalytics {
    /**
     * Keyed by collector id; if two instances share an id, associateBy keeps the last one, so the
     * other never receives anything.
     */
    val collectors = collectorInstances.associateBy(AnalyticsCollector::id)

    override fun track(event: AnalyticsEvent, vararg props: Pair<String, Any?>) {
        // Zero pairs become a null map, not an empty one; with duplicate keys mapOf keeps the last
        // pair, so ("a" to 1, "a" to 2) sends {a=2}.
        track(event, if (props.isEmpty()) null else mapOf(*props))
    }

    fun track(event: AnalyticsEvent) {
        track(event, null)
    }

    override fun trackRevenue(sku: String, priceInUsd: Double, orderId: String) {
        collectors.forEach { (_, collector) ->
            collector.trackRevenue(sku, priceInUsd, orderId)
        }
    }

    override fun track(event: AnalyticsEvent, properties: Map<String, *>?) {
        // The debug emission happens before any collector is called, and it is skipped entirely
        // when no relay was passed in.
        if (event.showToast) {
            analyticsDebugRelay?.accept(Pair(event.name, properties))
        }

        Timber.d("Track event: ${event.name} with properties $properties to collectors ${event.collectors}")
        // Ids the event lists that match no registered collector are skipped without error by the
        // null-safe call.
        event.collectors.forEach { collectorId ->
            val collector = collectors[collectorId]
            collector?.trackEvent(event, properties)
        }
    }

    fun trackSignup(
        method: String,
        successful: Boolean = true,
        errorCode: Int? = null, errorClass: String? = null, errorMessage: String? = null
    ) {
        Timber.d("Track signup: method: $method, successful: $successful")
        collectors.forEach {
            it.value.trackSignup(method, successful, errorCode, errorClass, errorMessage)
        }
    }

    override fun trackLogin(
        successful: Boolean, errorCode: Int?, errorClass: String?, errorMessage: String?
    ) {
        Timber.d("Track login: successful: $successful")
        collectors.forEach {
            it.value.trackLogin(successful, errorCode, errorClass, errorMessage)
        }
    }

    fun trackPurchase(
        product: Product, successful: Boolean = true, errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        Timber.d("Track purchase: product: ${product.sku()}")
        collectors.forEach {
            it.value.trackPurchase(product, successful, errorCode, errorMessage)
        }
    }

    override fun addUserProperty(key: String, value: Any) {
        Timber.d("add user property: key=$key value=$value")
        collectors.forEach {
            it.value.addUserProperty(key, value)
        }
    }

    override fun setUserPropertyArray(property: String, values: List<String>) {
        Timber.d("set user property array: property=$property values=$values")
        collectors.forEach {
            it.value.setUserPropertyArray(property, values)
        }
    }

    override fun flush() {
        Timber.d("Flushing pending analytics events")
        collectors.forEach {
            it.value.flush()
        }
    }
}
