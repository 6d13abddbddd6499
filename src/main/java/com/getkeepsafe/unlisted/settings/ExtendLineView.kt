/*
 * The extend-line presenter sets prices, availability and purchase states on this view, and the
 * view reports which purchase option was tapped through onPurchaseClicked.
 */
package com.getkeepsafe.unlisted.settings

import com.getkeepsafe.unlisted.base.BaseView

interface ExtendLineView : BaseView {
    enum class PurchaseType {ONE_MONTH, SUBSCRIPTION, UNLIMITED_SUBSCRIPTION}
    fun setProgress(initiator: PurchaseType)
    fun setSuccess()
    fun setError()
    fun setCanceled()
    var onPurchaseClicked: ((PurchaseType) -> Unit)?
    fun setPrices(priceOneMonth: String, priceSubscription: String, priceUnlimited: String)
    fun setSubscriptionAvailable(isAvailable: Boolean, isUnlimitedAvailable: Boolean)
}
