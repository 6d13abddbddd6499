/*
 * Drives the screen for extending an existing line. onStart loads plans and then looks up which
 * subscription products are available. It also shows fixed prices, hooks the view's purchase
 * callback and tracks a view event. A purchase click picks the fixed one-month product or one of
 * the looked-up products, buys it for this line, and syncs on success. It then tells the view
 * whether the purchase was canceled, failed or succeeded.
 */
package com.getkeepsafe.unlisted.settings

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.billing.PaymentCanceledException
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.settings.ExtendLineView.PurchaseType
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class ExtendLinePresenter(private val line: Line,
                          private val paymentsProvider: PaymentsProvider,
                          private val linesProvider: LinesProvider,
                          private val analytics: Analytics,
                          private val syncRepository: SyncRepository)
    : Presenter<ExtendLineView>() {
    /**
     * Both stay null until the getPlans callback fills them, and also when no offer exists; a
     * click on that type then does nothing.
     */
    private var availableSubscription: Product? = null
    private var availableUnlimitedSubscription: Product? = null

    override fun onStart() {
        super.onStart()

        disposables.add(linesProvider.getPlans().subscribeInBackground {
            availableSubscription = paymentsProvider.findAvailableSubscription()
            // isNewLine = false asks for the unlimited plan for this existing line, so no trial is offered.
            availableUnlimitedSubscription = paymentsProvider.findAvailableUnlimitedSubscription(isNewLine = false)
            view?.setSubscriptionAvailable(availableSubscription != null, availableUnlimitedSubscription != null)
        })

        // The prices come straight from Products, not from the availability lookup, so all three
        // are shown even when a subscription is not offered.
        view?.setPrices(
                priceOneMonth = Products.productMonthOfService.price(),
                priceSubscription = Products.getSubLineA().price(),
                priceUnlimited = Products.getSubUnlimitedA().price()
        )

        // The view calls this presenter back through a bound function reference.
        view?.onPurchaseClicked = ::onPurchaseClicked
        analytics.track(AnalyticsEvents.NUMBER_RENEWAL_VIEW)
    }

    private fun onPurchaseClicked(type: PurchaseType) {
        // The when covers every PurchaseType, so adding a new type needs a new branch here.
        val product: Product? = when(type) {
            PurchaseType.ONE_MONTH -> Products.productMonthOfService
            PurchaseType.SUBSCRIPTION -> availableSubscription
            PurchaseType.UNLIMITED_SUBSCRIPTION -> availableUnlimitedSubscription
        }

        if (product != null) {
            view?.setProgress(type)

            // observeOn moves the sync and all view updates onto the main thread.
            val single = paymentsProvider.purchaseForLine(product, line.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess {
                        // Runs before the onSuccess handler below, so the sync starts before the
                        // screen closes.
                        syncRepository.sync()
                    }

            // A PaymentCanceledException shows the canceled state and any other error shows the
            // error state. On success, ONE_MONTH is tracked as linePrepaid and both subscription
            // types as lineSubscription, each with the product's sku.
            disposables.add(single.subscribeBy(
                    onError = {
                        @Suppress("IMPLICIT_CAST_TO_ANY")
                        when (it) {
                            is PaymentCanceledException -> view?.setCanceled()
                            else -> view?.setError()
                        }
                    },
                    onSuccess = {
                        analytics.track(AnalyticsEvents.NUMBER_RENEWAL_RENEWED,
                                "type" to if(type == PurchaseType.ONE_MONTH) "linePrepaid" else "lineSubscription",
                                "product" to product.sku()
                        )

                        view?.setSuccess()
                        view?.close()
                    }
            ))
        }
    }

    /**
     * Delegates to the base Presenter's stop.
     */
    fun dispose() = stop()
}
