/*
 * Sells Google Play products and subscriptions through the Cashier library and reports each
 * purchase to the app's server together with a package id for a plan or phone line. The
 * constructor builds the vendor (fake or real), loads the inventory into `Products` and the cached
 * `purchases` list, and tracks the resumed activity that the Play purchase flow needs. A purchase
 * first looks for a cached purchase of the same SKU. If its order id is already stored in shared
 * preferences, it is consumed and bought again. If not, it is submitted to the server; with no
 * cached purchase, the store flow runs and then submits its receipt. After a successful submit,
 * non-subscription purchases are consumed; `purchaseNumber` and `purchaseForLine` then create a
 * line or switch a line to the subscription. Every purchase refreshes the inventory when it
 * terminates.
 */
package com.getkeepsafe.unlisted.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.ConsumeListener
import com.getkeepsafe.cashier.Inventory
import com.getkeepsafe.cashier.InventoryListener
import com.getkeepsafe.cashier.Product
import com.getkeepsafe.cashier.Purchase
import com.getkeepsafe.cashier.PurchaseListener
import com.getkeepsafe.cashier.Vendor
import com.getkeepsafe.cashier.billing.GooglePlayBillingPurchase
import com.getkeepsafe.cashier.billing.GooglePlayBillingVendor
import com.getkeepsafe.cashier.billing.debug.FakeGooglePlayBillingApi
import com.getkeepsafe.cashier.logging.Logger
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.data.util.ApiException
import com.getkeepsafe.unlisted.data.util.throwApiErrorOnFailure
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.user.model.PlanStatus
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import com.getkeepsafe.unlisted.domain.util.Optional
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import retrofit2.Retrofit
import timber.log.Timber
import java.io.IOException
import java.util.Date
import java.util.Random

/**
 * The constructor arguments `useDebugProvider` and `googlePlayKey` are used only during
 * construction; `googlePlayKey` is passed to `initCashier`, which does not read it.
 */
class UnlistedPaymentsProvider(
    app: Application,
    retrofit: Retrofit,
    useDebugProvider: Boolean,
    googlePlayKey: String,
    val analytics: Analytics,
    val linesRepository: LinesRepository,
    private val userRepository: UserRepository
) : PaymentsProvider {

    /**
     * Used only by `submitPayment` to report receipts to the server.
     */
    private val api: PaymentsApi = retrofit.create(PaymentsApi::class.java)
    /**
     * Assigned in `initCashier` from `init`, which runs before `updateInventoryAsync`; any call
     * that reaches `cashier` before then would throw.
     */
    private lateinit var cashier: Cashier
    private lateinit var sharedPrefs: SharedPreferences

    /**
     * Snapshot from the last successful inventory query, replaced wholesale, never edited in
     * place. It stays empty until that first query succeeds, so early calls to the find methods
     * see only server plans.
     */
    private var purchases = listOf<GooglePlayBillingPurchase>()

    /**
     * The most recently resumed activity, needed to launch the Play purchase UI;
     * `purchaseFromStore` throws when it is null.
     */
    var activity: Activity? = null

    /**
     * `sharedPrefs` and `cashier` must be assigned before `updateInventoryAsync`, which calls into
     * `cashier`.
     */
    init {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        initCashier(app, useDebugProvider, googlePlayKey)
        updateInventoryAsync()

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                // Clears only when the paused activity is the one stored, so a late pause of some
                // other activity cannot wipe out a newer resumed one.
                if (this@UnlistedPaymentsProvider.activity == activity) {
                    this@UnlistedPaymentsProvider.activity = null
                }
            }

            override fun onActivityResumed(activity: Activity) {
                this@UnlistedPaymentsProvider.activity = activity
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

        })
    }

    /**
     * Blocks the calling thread until `getPlans` emits, then merges SKUs of uncanceled Play
     * purchases with SKUs of active server plans. A preferred SKU that is already in use returns
     * null with no fallback. An unused, known preferred SKU is returned as is. Otherwise the first
     * unused of lines A, B and C wins; for example, with only A's SKU in use the result is B, and
     * with all three in use it is null.
     */
    override fun findAvailableSubscription(preferedSku: String?): Product? {
        // Query current plans.
        var plans = userRepository.getPlans()
            .subscribeOn(Schedulers.io())
            .blockingFirst()
        plans = plans.filter {
            it.status == PlanStatus.ACTIVE
        }

        // May hold the same SKU twice (a Play purchase plus its server plan); only membership is
        // checked, so duplicates are harmless.
        val skus = mutableListOf<String>()

        // Collect active purchases from Google Play.
        purchases
            .filter { it.purchased() && !it.canceled() }
            .map { it.product().sku() }
            .apply(skus::addAll)

        // Collect SKUs of active plans.
        plans.mapNotNull { Products.packageIdToSku(it.id) }
            .apply(skus::addAll)

        // Try to get prefered subscription.
        if (preferedSku != null) {
            // An already used preferred SKU means no product is offered at all, rather than
            // falling back to another line.
            if (skus.contains(preferedSku)) {
                return null
            }

            // A preferred SKU unknown to `Products` falls through to the A, B, C order below.
            val product = Products.getProductBySku(preferedSku)
            if (product != null) {
                return product
            }
        }

        // Return a first subscription which is not used.
        if (!skus.contains(Products.getSubLineA().sku())) {
            return Products.getSubLineA()
        }

        if (!skus.contains(Products.getSubLineB().sku())) {
            return Products.getSubLineB()
        }

        if (!skus.contains(Products.getSubLineC().sku())) {
            return Products.getSubLineC()
        }

        return null
    }

    /**
     * Works like `findAvailableSubscription` but over the unlimited tiers, where the trial and
     * tier A count as one slot. With no SKUs in use, a new line gets the trial and an existing
     * line gets tier A. If either the trial or tier A is in use, both are skipped and tier B is
     * tried next.
     */
    override fun findAvailableUnlimitedSubscription(isNewLine: Boolean, preferedSku: String?): Product? {
        // Query current plans.
        var plans = userRepository.getPlans()
            .subscribeOn(Schedulers.io())
            .blockingFirst()
        plans = plans.filter {
            it.status == PlanStatus.ACTIVE
        }

        val skus = mutableListOf<String>()

        // Collect active purchases from Google Play.
        purchases
            .filter { it.purchased() && !it.canceled() }
            .map { it.product().sku() }.apply {
                // Debug listing of the Play SKUs; `apply` returns the list unchanged, so the
                // following `addAll` still receives it.
                Log.i("DEBUG", "UNLIMITED SUBS USED IN PLAYSTORE:")
                forEach {
                    Log.i("DEBUG", "      $it")
                }
            }
            .apply(skus::addAll)

        // Collect SKUs of active plans.
        plans.mapNotNull { Products.packageIdToSku(it.id) }.apply {
            Log.i("DEBUG", "UNLIMITED SUBS USED IN APP:")
            forEach {
                Log.i("DEBUG", "      $it")
            }
        }.apply(skus::addAll)

        // Try to get prefered subscription.
        if (preferedSku != null) {
            if (skus.contains(preferedSku)) {
                return null
            }

            val product = Products.getProductBySku(preferedSku)
            if (product != null) {
                return product
            }
        }

        // Return a first subscription which is not used.
        if (isNewLine) {
            // The trial is only offered when neither the trial nor tier A is held yet.
            if (!(skus.contains(Products.getSubUnlimitedATrial().sku())
                            || skus.contains(Products.getSubUnlimitedA().sku()))) {
                return Products.getSubUnlimitedATrial()
            }
        }

        // Reached for existing lines, or for new lines when the trial check above failed; the same
        // pair test means tier A is skipped when the trial is held.
        if (!(skus.contains(Products.getSubUnlimitedA().sku())
                        || skus.contains(Products.getSubUnlimitedATrial().sku()))) {
            return Products.getSubUnlimitedA()
        }

        if (!skus.contains(Products.getSubUnlimitedB().sku())) {
            return Products.getSubUnlimitedB()
        }

        if (!skus.contains(Products.getSubUnlimitedC().sku())) {
            return Products.getSubUnlimitedC()
        }

        return null
    }

    /**
     * With `line.plan` null, both safe-call checks come out false, so the line falls through to
     * `findAvailableSubscription` with a null preferred SKU. A plan whose `subscription` flag is
     * false gets no product. An unlimited plan searches the unlimited tiers, preferring the SKU
     * that matches its own package id.
     */
    override fun getAvailableExtendSubscription(line: Line): Product? {
        if (line.plan?.subscription == false) { // Line doesn't support subscription
            return null
        }

        if (line.plan?.unlimited == true) {
            val planId = line.plan?.id
            return findAvailableUnlimitedSubscription(
                isNewLine = false,
                preferedSku = planId?.let { Products.packageIdToSku(it) }
            )
        }

        val planId = line.plan?.id
        return findAvailableSubscription(
            preferedSku = planId?.let { Products.packageIdToSku(it) }
        )
    }

    /**
     * The package id computed during sync is dropped; callers only get the store purchase.
     */
    override fun purchase(product: Product): Single<Purchase> {
        return purchase(product, null).map { it.purchase }
    }

    /**
     * Creates the line only when sync produced a package id, tracking the provisioning event once
     * creation completes. A null package id still succeeds, returning the purchase with no line
     * created.
     */
    override fun purchaseNumber(product: Product, phoneNumber: String, numberDescription: String): Single<Purchase> {
        return purchase(product, null).flatMap {
            val packageId = it.packageId.value
            if (packageId != null) {
                linesRepository.createLine(phoneNumber, numberDescription, packageId)
                    .subscribeOn(Schedulers.io())
                    .doOnComplete {
                        analytics.track(AnalyticsEvents.NUMBER_PROVISIONED)
                    }
                    .andThen(Single.just(it.purchase))
            } else {
                Single.just(it.purchase)
            }
        }
    }

    /**
     * Passing `lineId` lets `usePurchased` reuse that line's plan id. Afterwards, a subscription
     * product whose package has an id switches the line to that package; other products just
     * return the purchase.
     */
    override fun purchaseForLine(product: Product, lineId: Int): Single<Purchase> {
        return purchase(product, lineId).flatMap {
            val p = Products.getPackage(product)
            val id = p?.id
            if (product.isSubscription && id != null) {
                linesRepository.switchToSubscription(lineId, id)
                    .subscribeOn(Schedulers.io())
                    .andThen(Single.just(it.purchase))
            } else {
                Single.just(it.purchase)
            }
        }
    }

    /**
     * A cached purchase is matched to the product by SKU only, first match wins.
     */
    private fun purchase(product: Product, lineId: Int?): Single<PurchaseResult> {
        return Single.create<PurchaseResult> { emitter ->
            val purchase = purchases.firstOrNull { it.product().sku() == product.sku() }
            if (purchase != null) {
                // The order id key is written in `usePurchased` only after a successful server
                // submit, so its presence marks a purchase the server already knows.
                val didSyncWithServer = sharedPrefs.contains(purchase.orderId())
                if (didSyncWithServer) {
                    // If we know this purchase was already synced with the server consume it and then
                    // attempt to make another purchase from Google Play again
                    consumeProduct(purchase).subscribeBy(
                        onError = { emitter.onError(it) },
                        onComplete = { purchaseFromStore(product, emitter, lineId) }
                    )
                } else {
                    // otherwise attempt to sync the purchase with the server and consume it upon success
                    usePurchased(purchase, product, emitter, lineId)
                }
            } else {
                // No cached purchase of this SKU, so the Play flow starts straight away.
                purchaseFromStore(product, emitter, lineId)
            }
        }
                .doAfterTerminate {
                    // Runs after success or error, so the cached `purchases` catch up with any buy
                    // or consume made above.
                    updateInventoryAsync()
                }
    }

    /**
     * The host activity must forward its results here so Cashier can finish a pending Play
     * purchase; the return value is Cashier's answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return cashier.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Completes on successful consume and then refreshes the inventory; a vendor failure becomes a
     * `PaymentsException` carrying the SKU and both error codes.
     */
    private fun consumeProduct(purchase: Purchase): Completable {
        return Completable.create { emitter ->
            cashier.consume(purchase, object : ConsumeListener {
                override fun success(purchase: Purchase) {
                    emitter.onComplete()
                    updateInventoryAsync()
                }

                override fun failure(purchase: Purchase, error: Vendor.Error) {
                    val message = "Error consuming product ${purchase.product().sku()}: code = ${error.code}, vendorCode = ${error.vendorCode}"
                    Timber.e(message)
                    emitter.onError(PaymentsException(message))
                }
            })
        }
    }

    /**
     * Works out the package id on an IO thread with blocking repository calls, submits the
     * receipt, records the order id, and delivers the result on the main thread. A subscription
     * uses its product's package id. The plan unlock uses the first plan without a line whose next
     * opening is still in the future. Anything else uses the given line's plan id, else the
     * product package's id, else a random five-character id.
     */
    private fun usePurchased(purchase: GooglePlayBillingPurchase, product: Product, emitter: SingleEmitter<PurchaseResult>, lineId: Int?) {
        Single.fromCallable<Optional<String?>> {

            // Blocking is acceptable here only because of the `subscribeOn(Schedulers.io())`
            // further down.
            val plans = userRepository.getPlans().blockingFirst()
            val line = lineId?.let { linesRepository.getLine(it).blockingGet() }
            val p = Products.getPackage(product)
            Optional(
                if (product.isSubscription) {
                    p?.id
                } else if (product.sku() == Products.productPlanUnlock.sku()) {
                    val now = Date()
                    // For example, a plan with no line opening tomorrow qualifies, but one that
                    // opened yesterday does not; with no match the package id is null.
                    plans.firstOrNull { it.lineId == null && it.next_opening_at?.after(now) == true }?.id
                } else {
                    line?.plan?.id
                            ?: p?.let { it.id ?: generatePackageId(5) }
                }
            )
        }
                .flatMap { packageId ->
                    submitPayment(purchase, packageId.value)
                            .map(throwApiErrorOnFailure())
                            .map { packageId }
                            .doOnSuccess {
                                // Store orderId of synced purchased to be able to consume old, not-consumed purchase in a future.
                                val timestamp = sharedPrefs.edit()
                                // The key's presence is what `purchase` checks; a null package id
                                // is stored as an empty string, so the key is still present.
                                timestamp.putString(purchase.orderId(), packageId.value ?: "")
                                        .apply()

                                // Counted as a new number purchase only when it is not tied to an
                                // existing line.
                                if (Products.isLinePurchase(product) && lineId == null) {
                                    analytics.track(AnalyticsEvents.NUMBER_PURCHASE_DONE)
                                }
                            }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { e ->
                            // On status code 409 a non-subscription purchase is still consumed.
                            if (e is ApiException && e.statusCode == 409) {
                                // On a 409 conflict, a one-time product is still consumed so it
                                // can be bought again, yet the caller still gets an error; consume
                                // failures are ignored.
                                if (!product.isSubscription) {
                                    consumeProduct(purchase).subscribeBy(
                                            onError = { }
                                    )
                                }
                            }
                            emitter.onError(PaymentsException(e))
                        },
                        onSuccess = { packageId ->
                            if (!product.isSubscription) {
                                // Consumption is fire-and-forget: the caller succeeds even if the
                                // consume fails, in which case the next `purchase` finds the
                                // cached purchase and its stored order id and retries the consume.
                                consumeProduct(purchase).subscribeBy(
                                        onError = { }
                                )
                            }
                            emitter.onSuccess(PurchaseResult(purchase, packageId))
                        }
                )
    }

    /**
     * Throws `IllegalStateException` when no activity is resumed, since Cashier needs one to show
     * the Play UI.
     */
    private fun purchaseFromStore(product: Product, emitter: SingleEmitter<PurchaseResult>, lineId: Int?) {
        val currentActivity = activity
                ?: throw IllegalStateException("Activity must be not null")
        cashier.purchase(currentActivity, product, object : PurchaseListener {
            override fun success(purchase: Purchase) {
                // Only Google Play purchases carry the receipt and order id that `submitPayment`
                // and the sync bookkeeping read.
                if (purchase !is GooglePlayBillingPurchase) {
                    emitter.onError(PaymentsException("Purchase must be InAppBillingPurchase"))
                    return
                }

                // Revenue is tracked as soon as the store reports success, before the server sync,
                // so it is recorded even if the submit later fails.
                val value = Products.getPriceInUsd(product)
                analytics.trackRevenue(product.sku(), value, purchase.orderId())

                usePurchased(purchase, product, emitter, lineId)
            }

            override fun failure(product: Product, error: Vendor.Error) {
                // Error code 1 means the user canceled the purchase.
                if (error.code == 1) {
                    // Cancellation gets its own exception type so callers can tell it apart from
                    // real failures.
                    emitter.onError(PaymentCanceledException())
                } else {
                    emitter.onError(PaymentsException("Can't purchase from Play Store: ${product.sku()}, code = ${error.code}, vendorCode = ${error.vendorCode}"))
                }
            }
        })
    }

    /**
     * Sends the SKU, the possibly null package id and the raw receipt; HTTP errors are turned into
     * exceptions by the caller's `throwApiErrorOnFailure` map.
     */
    private fun submitPayment(purchase: GooglePlayBillingPurchase, packageId: String?): Single<Response<Void>> {
        val productSku = purchase.product().sku()
        val inAppBillingReceipt = purchase.receipt()
        return api.submitPayment(productSku, packageId, inAppBillingReceipt)
    }

    /**
     * `packageId` is wrapped in `Optional` so a null id can travel through Rx streams.
     */
    data class PurchaseResult(val purchase: Purchase, val packageId: Optional<String?>)

    /**
     * In debug mode, test products are registered with the fake billing API before the vendor is
     * built around it. The logger sends every non-null message at info, warn and error levels to
     * the Crashlytics log and drops the tag.
     */
    private fun initCashier(context: Context, useDebugProvider: Boolean, googlePlayKey: String) {
        val vendor: Vendor

        if (useDebugProvider) {
            FakeGooglePlayBillingApi.addTestProduct(Products.productMonthOfService)
            FakeGooglePlayBillingApi.addTestProduct(Products.productPlanUnlock)
            FakeGooglePlayBillingApi.addTestProduct(Products.productTexts200)
            FakeGooglePlayBillingApi.addTestProduct(Products.productTexts400)
            FakeGooglePlayBillingApi.addTestProduct(Products.productMinutes200)
            FakeGooglePlayBillingApi.addTestProduct(Products.productMinutes400)
            FakeGooglePlayBillingApi.addTestProduct(Products.getSubLineA())
            FakeGooglePlayBillingApi.addTestProduct(Products.getSubLineB())
            FakeGooglePlayBillingApi.addTestProduct(Products.getSubLineC())

            vendor = GooglePlayBillingVendor(FakeGooglePlayBillingApi(context))
        } else {
            vendor = GooglePlayBillingVendor()
        }

        cashier = Cashier.Builder(context)
                .forVendor(vendor)
                .withLogger(object : Logger {
                    override fun i(tag: String, message: String?) {
                        message?.run {
                            FirebaseCrashlytics.getInstance().log(this)
                        }
                    }

                    override fun w(tag: String, message: String?) {
                        message?.run {
                            FirebaseCrashlytics.getInstance().log(this)
                        }
                    }

                    override fun e(tag: String, message: String?) {
                        message?.run {
                            FirebaseCrashlytics.getInstance().log(this)
                        }
                    }
                })
                .build()
    }

    /**
     * Splits every key in `Products.products` into one-time and subscription SKUs by the product's
     * flag. On success, it overwrites those entries with the store's product objects and replaces
     * `purchases`. On failure, it only logs, so the previous `purchases` stay in use.
     */
    private fun updateInventoryAsync() {
        val productSkus = ArrayList<String>()
        val subscriptionSkus = ArrayList<String>()
        for ((key, value) in Products.products) {
            if (value.isSubscription) {
                subscriptionSkus.add(key)
            } else {
                productSkus.add(key)
            }
        }

        cashier.getInventory(productSkus, subscriptionSkus, object : InventoryListener {
            override fun success(inventory: Inventory) {
                for (product in inventory.products()) {
                    // Replaces the entries with store-provided products, so later lookups see
                    // store data.
                    Products.products[product.sku()] = product
                }

                purchases = inventory.purchases()
                    .filterIsInstance(GooglePlayBillingPurchase::class.java)
            }

            override fun failure(error: Vendor.Error) {
                Timber.e("Unable to query skus from %s, %d, %d",
                        cashier.vendorId(),
                        error.code,
                        error.vendorCode
                )
            }
        })
    }

    /**
     * Draws `2 * size` random bytes, Base64-encodes them, strips everything that is not a letter
     * or digit (such as `+`, `/`, `=` and the trailing newline), then keeps the first `size`
     * characters. For `size = 5`, 10 bytes give 14 data characters plus padding. If filtering
     * leaves fewer than `size` characters, `take` returns the shorter string.
     */
    @Throws(IOException::class)
    fun generatePackageId(size: Int): String {
        val random = Random()
        val bytes = ByteArray(size * 2)
        random.nextBytes(bytes)
        val value = Base64.encodeToString(bytes, Base64.DEFAULT)
        val filtered = value.filter { it.isLetterOrDigit() }
        return filtered.take(size)
    }

}
