/*
 * Lists the calls the add-line screen must accept. These cover a loading state, matching and
 * nearby line results, offers for a first or switched line, a purchase screen with plan and price
 * choices, and the outcome of a purchase.
 */
package com.getkeepsafe.unlisted.lines

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.AvailableLine
import com.getkeepsafe.unlisted.domain.user.model.Plan

interface AddLineView : BaseView {
    fun setState(state: State)
    fun setResults(linesMatching: List<AvailableLine>, linesNearby: List<AvailableLine>)

    fun showFirstLineOption()
    fun showFreeSwitchLineOption()
    /**
     * A paid switch carries its day count and an already formatted price string.
     */
    fun showPaidSwitchLineOption(days: Int, price: String)

    fun showLinePurchaseView(line: AvailableLine, openPlans: ArrayList<Plan>, unlimitedSubscriptionAvailable: Boolean, subscriptionAvailable: Boolean, trialAvailable: Boolean, priceSubscription: String, pricePrepaid: String, priceUnlimited: String)

    fun setPurchaseSuccess()
    fun setPurchaseError()
    fun setPurchaseCanceled()
    fun setPurchaseProgress(inProgress: Boolean)

    enum class State {
        INITIAL,
        LOADING,
        ERROR,
        IDLE
    }
}
