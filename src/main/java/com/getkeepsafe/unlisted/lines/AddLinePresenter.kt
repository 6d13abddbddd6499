/*
 * Drives the screen where a user finds and buys a phone line. It searches available numbers, shows
 * the purchase options, carries out the purchase, and navigates once the new line appears. onStart
 * loads the user's open plans and the two subscription products into fields that the click
 * handlers read later, so those handlers rely on onStart having run. A purchase either spends an
 * already-open plan through onPurchaseLineCredit or buys a product through doPurchase. Both paths
 * then wait on the lines stream until the chosen number shows up, then either go home in
 * first-line mode or close with the new line's id.
 */
package com.getkeepsafe.unlisted.lines

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.billing.PaymentCanceledException
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEventProperties
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.analytics.UserProperties
import com.getkeepsafe.unlisted.domain.lines.model.AddLineMode
import com.getkeepsafe.unlisted.domain.lines.model.AvailableLine
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.navigation.HomeTarget
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.WebPageTarget
import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository
import com.getkeepsafe.unlisted.domain.switchboard.SwitchboardProvider
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Date

import timber.log.Timber

/**
 * The mode decides two things. FIRST shows an extra first-line option while searching. After a
 * purchase, FIRST selects the new line and opens home instead of handing a line id back to the
 * caller.
 */
class AddLinePresenter(private val mode: AddLineMode,
                       private val linesRepository: LinesRepository,
                       internal val linesProvider: LinesProvider,
                       private val navigator: UnlistedNavigator,
                       private val syncRepository: SyncRepository,
                       private val paymentsProvider: PaymentsProvider,
                       private var analytics: Analytics,
                       private var switchboardProvider: SwitchboardProvider,
                       private var userPrefsRepository: UserPrefsRepository) : Presenter<AddLineView>() {

    /**
     * Holds only the latest search so that it can be cancelled when a newer search starts or the
     * screen stops.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Open plans are ones not yet tied to a line. The list is filled asynchronously by onStart and
     * stays empty until that emits, so purchase handlers called earlier skip straight to a paid
     * purchase.
     */
    private val openPlans = ArrayList<Plan>()

    private var line: Line? = null

    /**
     * Either product field is null when the payments provider finds no such product. onLineClicked
     * reports that as not available, and the matching subscription handler shows a purchase error.
     */
    private var availableSubscription: Product? = null
    private var availableUnlimitedSubscription: Product? = null

    fun onSearchClicked(pattern: String) {
        view?.setState(AddLineView.State.LOADING)
        if (mode == AddLineMode.FIRST) {
            view?.showFirstLineOption()
        }

        // The previous search is cancelled first so that its late result can't overwrite the
        // results of this newer pattern.
        searchDisposable?.dispose()
        searchDisposable = linesProvider.searchAvailableLines(pattern)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view?.setState(AddLineView.State.ERROR)
                        },
                        onSuccess = {
                            view?.setResults(it.available_lines, it.available_lines_expanded)
                            view?.setState(AddLineView.State.IDLE)
                        }
                )
                .also { disposables.add(it) }
    }

    override fun onStart() {
        super.onStart()

        val plansSub = linesProvider.getPlans().subscribeInBackground { plans ->
            val now = Date()
            // The list is cleared before refilling so a repeated onStart or a re-emission doesn't
            // add duplicates. The filter keeps a plan only when next_opening_at is set and not
            // after now. A null date gives null == false, which is false, so that plan is dropped.
            // A plan that opened yesterday with no lineId is kept; one opening tomorrow is not.
            openPlans.clear()
            // Plans that are already open and not yet bound to a line
            openPlans.addAll(plans.filter { plan -> plan.next_opening_at?.after(now) == false && plan.lineId == null })
        }
        disposables.add(plansSub)

        availableSubscription = paymentsProvider.findAvailableSubscription()
        availableUnlimitedSubscription = paymentsProvider.findAvailableUnlimitedSubscription(true)

        analytics.track(AnalyticsEvents.NUMBER_SEARCH_VIEW)

        // An empty pattern loads the initial list of available numbers as soon as the screen
        // starts.
        onSearchClicked("")
    }

    /**
     * The search is disposed here, in addition to the shared disposables, so an in-flight search
     * can't update the view after stop.
     */
    override fun onStop() {
        searchDisposable?.dispose()
        super.onStop()
    }

    fun onLineClicked(line: AvailableLine) {
        disposables.add(linesProvider.getLinesSimple()
                .subscribeInBackground {
                    // The trial flag is true only when the unlimited product's sku equals the
                    // unlimited trial sku. A null product compares null with a sku, which gives
                    // false. Missing prices fall back to an empty string.
                    val hasSubscription = availableSubscription != null
                    val hasUnlimitedSubscription = availableUnlimitedSubscription != null
                    val isUnlimitedTrialAvailable = availableUnlimitedSubscription?.sku() == Products.getSubUnlimitedATrial().sku()
                    val subscriptionPrice = availableSubscription?.price() ?: ""
                    val unlimitedPrice = availableUnlimitedSubscription?.price() ?: ""

                    view?.showLinePurchaseView(line = line,
                            openPlans = openPlans,
                            unlimitedSubscriptionAvailable = hasUnlimitedSubscription,
                            subscriptionAvailable = hasSubscription,
                            trialAvailable = isUnlimitedTrialAvailable,
                            priceSubscription = subscriptionPrice,
                            pricePrepaid = Products.productMonthOfService.price(),
                            priceUnlimited = unlimitedPrice)

                    // The offering property records subscriptions only when a standard
                    // subscription product was found; otherwise it records prepaid.
                    analytics.track(AnalyticsEvents.NUMBER_PURCHASE_VIEW,
                            AnalyticsEventProperties.OFFERING to if (hasSubscription)
                                AnalyticsEventProperties.OFFERING_PREPAID_SUBSCRIPTIONS
                            else AnalyticsEventProperties.OFFERING_PREPAID
                    )
                })
    }

    fun onPurchaseLineCredit(line: AvailableLine, plan: Plan) {
        view?.setPurchaseProgress(true)
        // The line is created against the chosen plan's id. On completion a sync runs, and then
        // the lines stream is filtered until some model has the same phone number. take(1) ends
        // the chain at that first matching emission.
        val provision = linesRepository.createLine(line.phone_number, line.location, plan.id)
                .doOnComplete {
                    analytics.track(AnalyticsEvents.NUMBER_PROVISIONED)
                    syncRepository.sync()
                }
                .andThen(linesProvider.getLines().filter { lines -> lines.any { model -> line.phone_number == model.line.phone_number } }.take(1))

        disposables.add(provision.subscribeInBackground({
            view?.setPurchaseSuccess()
            // The filter should guarantee a match, but if none is found the screen closes without
            // a result instead of leaving the user stuck.
            it.firstOrNull { it.line.phone_number == line.phone_number } ?.let { model ->
                if (mode == AddLineMode.FIRST) {
                    linesProvider.setSelectedLine(model.line)
                    navigator
                            .navigateTo(HomeTarget(true))
                            .closeCurrent()
                } else {
                    navigator.closeWithResult(mapOf(Param.LINE_ID to model.line.id))
                }
            } ?: navigator.closeWithNoResult()
        }, {
            // The progress indicator is cleared on every failure. A payment cancellation shows its
            // own message and is not logged; any other error shows a generic error and is logged.
            view?.setPurchaseProgress(false)
            if (it is PaymentCanceledException) {
                view?.setPurchaseCanceled()
            } else {
                view?.setPurchaseError()
                Timber.e(it)
            }
        }))
    }

    fun onPurchaseLineSubscription(line: AvailableLine) {
        // The check `== true` treats a null subscription flag as not a subscription. The first
        // open, non-unlimited subscription plan is reused before any new payment is attempted.
        val plan = openPlans.firstOrNull { it.subscription == true && !it.unlimited }
        if (plan != null) {
            onPurchaseLineCredit(line, plan)
            return
        }

        val subscription = availableSubscription
        if (subscription == null) {
            view?.setPurchaseError()
            return
        }

        doPurchase(line, subscription)
    }

    fun onPurchaseLineUnlimitedSubscription(line: AvailableLine) {
        // Same order as the standard subscription: reuse an open unlimited subscription plan, else
        // buy the unlimited product if one was found.
        val plan = openPlans.firstOrNull { it.subscription == true && it.unlimited }
        if (plan != null) {
            onPurchaseLineCredit(line, plan)
            return
        }

        val subscription = availableUnlimitedSubscription
        if (subscription == null) {
            view?.setPurchaseError()
            return
        }

        doPurchase(line, subscription)
    }

    fun onPurchaseLinePrepaid(line: AvailableLine) {
        // Any plan whose subscription flag is false or null counts as prepaid credit.
        val plan = openPlans.firstOrNull { it.subscription != true }
        if (plan != null) {
            onPurchaseLineCredit(line, plan)
            return
        }
        // Unlike the subscription handlers, this has no availability check, because the
        // month-of-service product is always passed directly.
        doPurchase(line, Products.productMonthOfService)
    }

    fun onTermsAndConditionsClick() {
        navigator.navigateTo(WebPageTarget("https://www.appmaker.example/privacy.html"))
    }

    /**
     * Buys the product for the given number, then syncs and waits for the number to appear among
     * the lines. On success it also stores the purchase time in seconds since the epoch and sets
     * the completed-purchase user properties, which the open-plan path does not do.
     */
    private fun doPurchase(line: AvailableLine, product: Product) {
        view?.setPurchaseProgress(true)
        disposables.add(paymentsProvider.purchaseNumber(product, line.phone_number, line.location)
                .doOnSuccess {
                    // The result of this comparison is not used
                    product.sku() == Products.productMonthOfService.sku()
                }
                .doOnSuccess {
                    // Syncing after payment is what lets the new line reach the lines stream that
                    // the next step waits on.
                    syncRepository.sync()
                }
                .flatMap {
                    // firstOrError turns a stream that ends without the purchased number into an
                    // error, so the user sees a purchase error instead of waiting forever.
                    linesProvider.getLines()
                            .filter { lines ->
                                lines.any { model -> line.phone_number == model.line.phone_number }
                            }
                            .firstOrError()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view?.setPurchaseProgress(false)
                            if (it is PaymentCanceledException) {
                                view?.setPurchaseCanceled()
                            } else {
                                // This failure branch matches the one in onPurchaseLineCredit:
                                // cancellations are shown but not logged, and every other error is
                                // both shown and logged.
                                view?.setPurchaseError()
                                Timber.e(it)
                            }
                        },
                        onSuccess = {
                            view?.setPurchaseSuccess()
                            userPrefsRepository.putInt("COMPLETE_PURCHASE_DATE", (System.currentTimeMillis() / 1000).toInt())

                            analytics.addUserProperty(UserProperties.HAS_COMPLETE, true)
                            analytics.addUserProperty(UserProperties.DAYS_SINCE_COMPLETE, 0)

                            it.firstOrNull { it.line.phone_number == line.phone_number } ?.let { model ->
                                if (mode == AddLineMode.FIRST) {
                                    // In first-line mode the new line is made the selected one
                                    // before home opens, so home starts on it.
                                    linesProvider.setSelectedLine(model.line)
                                    navigator
                                            .navigateTo(HomeTarget(true))
                                            .closeCurrent()
                                } else {
                                    navigator.closeWithResult(mapOf(Param.LINE_ID to model.line.id))
                                }
                            } ?: navigator.closeWithNoResult()
                        }
                ))
    }
}
