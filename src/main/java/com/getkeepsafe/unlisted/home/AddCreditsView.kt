/*
 * Contract between the add-credits screen and its presenter. The presenter pushes balances,
 * prices, subscription availability and purchase states into it, and the view reports which of
 * five purchase options was tapped through a callback.
 */
package com.getkeepsafe.unlisted.home

import com.getkeepsafe.unlisted.base.BaseView

interface AddCreditsView : BaseView {
    fun setCredits(minutes: Int?, texts: Int?)
    fun setProgress(initiator: PurchaseType)
    fun setSuccess()
    fun setCanceled()
    fun setError()
    fun setAvailableSubscription(unlimited: Boolean)
    /**
     * The handler the presenter sets for purchase clicks.
     */
    var onPurchaseClicked: ((PurchaseType) -> Unit)?
    fun setPrices(
            priceTexts200: String,
            priceTexts400: String,
            priceMinutes200: String,
            priceMinutes400: String,
            priceUnlimited: String)
    enum class PurchaseType {
        TEXTS200, TEXTS400, MINUTES200, MINUTES400, SUBSCRIPTION_UNLIMITED
    }
}
