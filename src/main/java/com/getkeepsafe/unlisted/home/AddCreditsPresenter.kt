/*
 * Drives the add-credits screen. On start it looks up an unlimited subscription product, shows
 * credit balances and prices, and sets the view's purchase callback to route back here. A purchase
 * click marks that option as in progress. It then buys either the cached subscription for this
 * line or one of four fixed credit products. Results are observed on the Android main thread so
 * the view can be updated: success triggers a sync, a cancellation maps to setCanceled and any
 * other error to setError. Each Rx subscription is added to the presenter's disposables.
 */
package com.getkeepsafe.unlisted.home

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.billing.PaymentCanceledException
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.home.AddCreditsView.PurchaseType
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class AddCreditsPresenter(
        private val line: Line,
        private val syncRepository: SyncRepository,
        private val paymentsProvider: PaymentsProvider,
        private val userProvider: UserProvider,
        private val navigator: Navigator) : Presenter<AddCreditsView>() {

    /**
     * Filled in onStart and read later by onPurchaseClicked, so a subscription purchase depends on
     * onStart having run first.
     */
    private var availableUnlimitedSubscription: Product? = null

    override fun onStart() {
        super.onStart()

        availableUnlimitedSubscription = paymentsProvider.findAvailableUnlimitedSubscription(false)
        // A null plan makes the comparison null == false, which is false, so the switch offer
        // shows only for a line whose plan is known and is not a subscription.
        val showSwitchToUnlimited = availableUnlimitedSubscription != null &&
            line.plan?.subscription == false

        disposables.add(userProvider.getCredits().subscribeInBackground {
            view?.setCredits(it.callCredits, it.textCredits)
        })
        view?.setAvailableSubscription(showSwitchToUnlimited)
        view?.setPrices(
                Products.productTexts200.price(),
                Products.productTexts400.price(),
                Products.productMinutes200.price(),
                Products.productMinutes400.price(),
                Products.getSubUnlimitedATrial().price())

        // The view reports clicks through this callback rather than calling the presenter
        // directly, so it has no effect until onStart assigns it.
        view?.onPurchaseClicked = {
            onPurchaseClicked(it)
        }
    }

    fun onSwitchToUnlimitedLearnMoreClick() {
        navigator.navigateTo(Screen.SWITCH_TO_UNLIMITED_LEARN_MORE)
    }

    private fun onPurchaseClicked(purchaseType: PurchaseType) {
        view?.setProgress(purchaseType)
        // SUBSCRIPTION_UNLIMITED buys the cached product for this line. If no product was found at
        // start, the let block is skipped and only the progress state from the line above is set.
        if (purchaseType == PurchaseType.SUBSCRIPTION_UNLIMITED) {
            availableUnlimitedSubscription?.let {
                disposables.add(paymentsProvider.purchaseForLine(it, line.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess {
                            syncRepository.sync()
                        }
                        .subscribeBy(onError = {
                            when (it) {
                                is PaymentCanceledException -> view?.setCanceled()
                                else -> view?.setError()
                            }
                        }, onSuccess = {
                            syncRepository.sync()
                            view?.close()
                        })
                )
            }
        } else {
            // The outer if already handled SUBSCRIPTION_UNLIMITED, so the else case here is
            // reached only for MINUTES400.
            val product = when (purchaseType) {
                PurchaseType.TEXTS200 -> Products.productTexts200
                PurchaseType.TEXTS400 -> Products.productTexts400
                PurchaseType.MINUTES200 -> Products.productMinutes200
                else -> Products.productMinutes400
            }

            // Unlike the subscription path, a credit purchase ends with setSuccess and leaves the
            // screen open.
            disposables.add(paymentsProvider.purchase(product)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        when (it) {
                            is PaymentCanceledException -> view?.setCanceled()
                            else -> view?.setError()
                        }
                    }, onSuccess = {
                        syncRepository.sync()
                        view?.setSuccess()
                    }))
        }
    }

    fun dispose() {
        stop()
    }
}
