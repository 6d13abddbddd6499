/*
 * Binds the panel for extending a line. Three purchase buttons pass their clicks to the
 * onPurchaseClicked callback as a PurchaseType, and a caller then drives the panel's state.
 * setProgress disables every button and shows only the spinner of the chosen option. setSuccess,
 * setError and setCanceled re-enable the buttons and hide all spinners, and the first two also
 * show a snackbar. setPrices and setSubscriptionAvailable fill in prices and show or hide the
 * subscription rows, and close hides the enclosing SlidingPanel.
 */
package com.getkeepsafe.unlisted.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.unlistedmobile.unlisted.R

class ExtendLineViewImpl(
    private val panel: SlidingPanel,
    private val view: View,
    private val activity: BaseActivity
) : ExtendLineView {
    /**
     * Buttons and spinners are held in arrays so each state method can enable or hide all three in
     * one pass.
     */
    private val buttons = arrayOf<View>(
            view.findViewById<LinearLayout>(R.id.extend_number_button_1_month),
            view.findViewById<LinearLayout>(R.id.extend_number_button_monthly_sub),
            view.findViewById<LinearLayout>(R.id.extend_number_button_unlimited))
    private val progresses = arrayOf<View>(
            view.findViewById<ProgressBar>(R.id.extend_number_progress_1_month),
            view.findViewById<ProgressBar>(R.id.extend_number_progress_monthly_sub),
            view.findViewById<ProgressBar>(R.id.extend_number_progress_unlimited))

    /**
     * Stays null until a caller assigns it, and the ?.let guards below ignore any click made
     * before then.
     */
    override var onPurchaseClicked: ((ExtendLineView.PurchaseType) -> Unit)? = null

    /**
     * Each listener reads onPurchaseClicked when it is clicked, so a callback assigned after
     * construction still takes effect.
     */
    init {
        view.findViewById<LinearLayout>(R.id.extend_number_button_1_month).setOnClickListener {
            onPurchaseClicked?.let { it(ExtendLineView.PurchaseType.ONE_MONTH) }
        }

        view.findViewById<LinearLayout>(R.id.extend_number_button_monthly_sub).setOnClickListener {
            onPurchaseClicked?.let { it(ExtendLineView.PurchaseType.SUBSCRIPTION) }
        }

        view.findViewById<LinearLayout>(R.id.extend_number_button_unlimited).setOnClickListener {
            onPurchaseClicked?.let { it(ExtendLineView.PurchaseType.UNLIMITED_SUBSCRIPTION) }
        }
    }

    override fun setPrices(
        priceOneMonth: String,
        priceSubscription: String,
        priceUnlimited: String
    ) {
        with(view.findViewById<TextView>(R.id.extend_number_text_price_1_month)) {
            text = priceOneMonth
        }
        with(view.findViewById<TextView>(R.id.extend_number_text_price_monthly_sub)) {
            // The subscription and unlimited prices both go through the same per-month string
            // resource, while the one-month price is shown as given.
            text = view.resources.getString(R.string.line_purchase_per_month, priceSubscription)
        }
        with(view.findViewById<TextView>(R.id.extend_number_text_price_unlimited)) {
            text = view.resources.getString(R.string.line_purchase_per_month, priceUnlimited)
        }
    }

    /**
     * The two flags are independent, so the unlimited row can show while the monthly subscription
     * row is hidden.
     */
    override fun setSubscriptionAvailable(isAvailable: Boolean, isUnlimitedAvailable: Boolean) {
        view.findViewById<LinearLayout>(R.id.extend_number_panel_subscription)
                .setViewVisibleOrGone(isAvailable)
        view.findViewById<LinearLayout>(R.id.extend_number_panel_unlimited)
                .setViewVisibleOrGone(isUnlimitedAvailable)
    }

    override fun close() {
        panel.hide()
    }

    override fun setProgress(initiator: ExtendLineView.PurchaseType) {
        // Disabling every button blocks a second purchase while one runs, and hiding all spinners
        // first leaves only the initiator's spinner visible, e.g. SUBSCRIPTION shows just the
        // monthly one.
        buttons.forEach { it.isEnabled = false }
        progresses.forEach { it.setGone() }

        when (initiator) {
            ExtendLineView.PurchaseType.ONE_MONTH ->
                view.findViewById<ProgressBar>(R.id.extend_number_progress_1_month).setVisible()
            ExtendLineView.PurchaseType.SUBSCRIPTION ->
                view.findViewById<ProgressBar>(R.id.extend_number_progress_monthly_sub).setVisible()
            ExtendLineView.PurchaseType.UNLIMITED_SUBSCRIPTION ->
                view.findViewById<ProgressBar>(R.id.extend_number_progress_unlimited).setVisible()
        }
    }

    override fun setSuccess() {
        activity.showSnackbar(R.string.purchase_successful)
        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }

    override fun setError() {
        activity.showSnackbar(R.string.purchase_error)
        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }

    /**
     * Unlike success and error, cancellation restores the buttons without showing a snackbar.
     */
    override fun setCanceled() {
        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }
}
