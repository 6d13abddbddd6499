/*
 * Defines a fixed catalog of thirteen billing items, six one-time products and seven
 * subscriptions, built with Product.create and stored in a concurrent map keyed by SKU. Every
 * public accessor reads its item back out of that map using the SKU of a private template, so a
 * caller who replaces an entry through the exposed map changes what the accessors return. Helper
 * lookups turn a product's SKU into a hard-coded USD price or a Package, and turn a package name
 * or id back into a product or SKU. Every comparison is on SKU strings, never on Product identity.
 */
package com.getkeepsafe.unlisted.data.billing

import com.getkeepsafe.cashier.Product
import java.util.concurrent.ConcurrentHashMap

/**
 * As a Kotlin object, the catalog is built once, on first access, and shared by all callers.
 */
object Products {

    /**
     * Micros are the display price times 1,000,000, so $3.99 becomes 3990000; a price change must
     * update both values.
     */
    private val prodMonthOfService = Product.create(
            "testVendor",  // Vendor ID
            "com.unlistedmobile.unlisted.line.prod.1month.p_399",  // SKU
            "$3.99",                        // Display price
            "USD",                          // Currency Unit
            "One Month of Service",         // Display title
            "One month of service for an Unlisted number",  // Display description
            false,                          // isSubs?
            3990000)                        // Micros

    private val prodPlanUnlock = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.plan_unlock.prod.p_99",
            "$0.99",
            "USD",
            "Early Number Swap",
            "Add another number to your plan immediately",
            false,
            990000)

    private val prodTexts200 = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.text_credits.prod.200.p_399",
            "$3.99",
            "USD",
            "200 Text Messages",
            "200 text messages, sent or received",
            false,
            3990000)

    private val prodTexts400 = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.text_credits.prod.400.p_799",
            "$7.99",
            "USD",
            "400 Text Messages",
            "400 text messages, sent or received",
            false,
            7990000)

    private val prodMinutes200 = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.minutes.prod.200.p_499",
            "$4.99",
            "USD",
            "200 Minutes",
            "200 minutes for calling on an Unlisted number",
            false,
            4990000)

    private val prodMinutes400 = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.minutes.prod.400.p_999",
            "$9.99",
            "USD",
            "400 Minutes",
            "400 minutes for calling on an Unlisted number",
            false,
            9990000)

    /**
     * The three line subscriptions differ only by SKU; their price, title and description are
     * identical.
     */
    private val subLineA = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.line_a.sub.1month.p_299",
            "$2.99",
            "USD",
            "Unlisted Number",
            "Monthly subscription for 1 Unlisted number",
            true,
            2990000)

    private val subLineB = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.line_b.sub.1month.p_299",
            "$2.99",
            "USD",
            "Unlisted Number",
            "Monthly subscription for 1 Unlisted number",
            true,
            2990000)

    private val subLineC = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.line_c.sub.1month.p_299",
            "$2.99",
            "USD",
            "Unlisted Number",
            "Monthly subscription for 1 Unlisted number",
            true,
            2990000)

    private val subUnlimitedA = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.unlimited.a.sub.1month.p_999",
            "$9.99",
            "USD",
            "Unlimited Talk + Text",
            "Unlimited talk & text for your Unlisted number",
            true,
            9990000)

    /**
     * The trial has its own SKU but the same price and text as subUnlimitedA, so only the SKU
     * tells them apart.
     */
    private val subUnlimitedATrial = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.unlimited.a.sub.1month.trial_3d.p_999",
            "$9.99",
            "USD",
            "Unlimited Talk + Text",
            "Unlimited talk & text for your Unlisted number",
            true,
            9990000)

    private val subUnlimitedB = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.unlimited.b.sub.1month.p_999",
            "$9.99",
            "USD",
            "Unlimited Talk + Text",
            "Unlimited talk & text for your Unlisted number",
            true,
            9990000)

    private val subUnlimitedC = Product.create(
            "testVendor",
            "com.unlistedmobile.unlisted.unlimited.c.sub.1month.p_999",
            "$9.99",
            "USD",
            "Unlimited Talk + Text",
            "Unlimited talk & text for your Unlisted number",
            true,
            9990000)

    /**
     * All thirteen SKUs are distinct, so the map holds thirteen entries. A repeated SKU would
     * leave only the last product that mapOf saw for that key.
     */
    private val Products = ConcurrentHashMap(mapOf(
            prodMonthOfService.sku() to prodMonthOfService,
            prodPlanUnlock.sku() to prodPlanUnlock,
            prodTexts200.sku() to prodTexts200,
            prodTexts400.sku() to prodTexts400,
            prodMinutes200.sku() to prodMinutes200,
            prodMinutes400.sku() to prodMinutes400,
            subLineA.sku() to subLineA,
            subLineB.sku() to subLineB,
            subLineC.sku() to subLineC,
            subUnlimitedA.sku() to subUnlimitedA,
            subUnlimitedATrial.sku() to subUnlimitedATrial,
            subUnlimitedB.sku() to subUnlimitedB,
            subUnlimitedC.sku() to subUnlimitedC
    ))

    /**
     * Returns the live map rather than a copy, so puts or removes made by callers are seen by
     * every accessor and lookup below.
     */
    val products: ConcurrentHashMap<String, Product> get() = Products

    /**
     * These accessors look up by the template's SKU, and !! throws if that entry has been removed
     * from the shared map.
     */
    val productMonthOfService: Product get() = Products[prodMonthOfService.sku()]!!
    val productPlanUnlock: Product get() = Products[prodPlanUnlock.sku()]!!
    val productTexts200: Product get() = Products[prodTexts200.sku()]!!
    val productTexts400: Product get() = Products[prodTexts400.sku()]!!
    val productMinutes200: Product get() = Products[prodMinutes200.sku()]!!
    val productMinutes400: Product get() = Products[prodMinutes400.sku()]!!
    /**
     * These functions behave the same way as the properties above, failing with !! on a missing
     * entry.
     */
    fun getSubLineA(): Product = Products[subLineA.sku()]!!
    fun getSubLineB(): Product = Products[subLineB.sku()]!!
    fun getSubLineC(): Product = Products[subLineC.sku()]!!
    fun getSubUnlimitedA(): Product = Products[subUnlimitedA.sku()]!!
    fun getSubUnlimitedATrial(): Product = Products[subUnlimitedATrial.sku()]!!
    fun getSubUnlimitedB(): Product = Products[subUnlimitedB.sku()]!!
    fun getSubUnlimitedC(): Product = Products[subUnlimitedC.sku()]!!

    /**
     * Unknown SKUs fall through to 0.0, so a zero result does not show whether the product is free
     * or simply not listed. For example, the 400-text SKU gives 7.99, which matches its 7990000
     * micros.
     */
    fun getPriceInUsd(product: Product): Double {
        return when (product.sku()) {
            productMonthOfService.sku() -> 3.99
            productPlanUnlock.sku() -> 0.99
            productTexts200.sku() -> 3.99
            productTexts400.sku() -> 7.99
            productMinutes200.sku() -> 4.99
            productMinutes400.sku() -> 9.99
            getSubLineA().sku() -> 2.99
            getSubLineB().sku() -> 2.99
            getSubLineC().sku() -> 2.99
            getSubUnlimitedA().sku() -> 9.99
            getSubUnlimitedATrial().sku() -> 9.99
            getSubUnlimitedB().sku() -> 9.99
            getSubUnlimitedC().sku() -> 9.99
            else -> 0.0
        }
    }

    /**
     * Only the seven subscriptions and month-of-service get a Package. Plan unlock and the text
     * and minute packs return null. Month-of-service is the one case with a null first argument.
     */
    fun getPackage(product: Product): Package? {
        return when (product.sku()) {
            getSubLineA().sku() -> Package("60", "unlisted-line-sub-a", "")
            getSubLineB().sku() -> Package("61", "unlisted-line-sub-b", "")
            getSubLineC().sku() -> Package("62", "unlisted-line-sub-c", "")
            getSubUnlimitedA().sku() -> Package("160", "unlisted-unlimited-sub-a", "")
            // The trial maps to the same "160" package as the regular unlimited A subscription.
            getSubUnlimitedATrial().sku() -> Package("160", "unlisted-unlimited-sub-a", "") // Handle trial
            getSubUnlimitedB().sku() -> Package("161", "unlisted-unlimited-sub-b", "")
            getSubUnlimitedC().sku() -> Package("162", "unlisted-unlimited-sub-c", "")
            productMonthOfService.sku() -> Package(null, "unlisted-line-prepaid", "")
            else -> null
        }
    }

    /**
     * Scans the map's values and returns the first subscription whose package name matches.
     * Month-of-service is not a subscription, so its package name yields null. Because unlimited A
     * and its trial share a package name, which of the two comes back depends on ConcurrentHashMap
     * iteration order.
     */
    fun getSubscriptionProduct(packageName: String?): Product? {
        if (packageName == null) {
            return null
        }
        Products.values.forEach {
            if (it.isSubscription && getPackage(it)?.name == packageName) {
                return it
            }
        }
        return null
    }

    /**
     * Reverses the package ids used in getPackage. "160" always resolves to the non-trial
     * unlimited A SKU. Month-of-service has no id, so it has no entry here.
     */
    fun packageIdToSku(packageId: String): String? {
        return when (packageId) {
            "60" -> getSubLineA().sku()
            "61" -> getSubLineB().sku()
            "62" -> getSubLineC().sku()
            "160" -> getSubUnlimitedA().sku()
            "161" -> getSubUnlimitedB().sku()
            "162" -> getSubUnlimitedC().sku()
            else -> null
        }
    }

    /**
     * Covers exactly the eight SKUs that getPackage maps, meaning all subscriptions plus
     * month-of-service. The list is rebuilt on each call.
     */
    fun isLinePurchase(product: Product): Boolean {
        return listOf(
                getSubLineA().sku(),
                getSubLineB().sku(),
                getSubLineC().sku(),
                getSubUnlimitedA().sku(),
                getSubUnlimitedATrial().sku(),
                getSubUnlimitedB().sku(),
                getSubUnlimitedC().sku(),
                productMonthOfService.sku()
        ).contains(product.sku())
    }

    /**
     * Reads the shared map directly and returns null for an absent SKU instead of throwing like
     * the accessors above.
     */
    fun getProductBySku(sku: String): Product? {
        return Products[sku]
    }
}
