/*
 * Connects the add-credits panel layout to the AddCreditsView contract. Five purchase controls
 * report their PurchaseType through onPurchaseClicked, and the setters fill in prices, remaining
 * credits and whether the unlimited option is offered. The buttons and progresses arrays list
 * matching rows in the same order: texts 200, texts 400, minutes 200, minutes 400, unlimited.
 * setProgress disables every button and shows one spinner while a purchase runs. setSuccess,
 * setCanceled and setError each re-enable all buttons and hide all spinners, and success and error
 * also show a snackbar; close hides the owning panel.
 */
package com.getkeepsafe.unlisted.home

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.util.quantityString
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R
import java.text.NumberFormat

class AddCreditsViewImpl(private val panel: AddCreditsPanel,
                         private val view: View,
                         private val activity: BaseActivity,
                         private val presenter: AddCreditsPresenter) : AddCreditsView {
    /**
     * Stays null until a caller assigns it, and the safe calls in the click listeners drop any
     * click made before then.
     */
    override var onPurchaseClicked: ((AddCreditsView.PurchaseType) -> Unit)? = null

    /**
     * Built once in init and used only as groups, to enable, disable or hide every row at once in
     * the purchase-state methods.
     */
    private val buttons: Array<View>
    private val progresses: Array<View>
    /**
     * Integer formatter for the default locale, so a count such as 1200 is shown with that
     * locale's grouping rather than as raw digits.
     */
    private var numberFormat: NumberFormat = NumberFormat.getIntegerInstance()

    init {
        buttons = arrayOf(
                view.findViewById<Button>(R.id.add_credits_button_texts_200),
                view.findViewById<Button>(R.id.add_credits_button_texts_400),
                view.findViewById<Button>(R.id.add_credits_button_minutes_200),
                view.findViewById<Button>(R.id.add_credits_button_minutes_400),
                view.findViewById<LinearLayout>(R.id.add_credits_button_unlimited)
        )

        progresses = arrayOf(
                view.findViewById<ProgressBar>(R.id.add_credits_progress_texts_200),
                view.findViewById<ProgressBar>(R.id.add_credits_progress_texts_400),
                view.findViewById<ProgressBar>(R.id.add_credits_progress_minutes_200),
                view.findViewById<ProgressBar>(R.id.add_credits_progress_minutes_400),
                view.findViewById<ProgressBar>(R.id.add_credits_progress_unlimited)
        )

        // Each listener reads onPurchaseClicked at click time, so a callback assigned after
        // construction still receives clicks.
        view.findViewById<Button>(R.id.add_credits_button_texts_200).setOnClickListener {
            onPurchaseClicked?.invoke(AddCreditsView.PurchaseType.TEXTS200)
        }
        view.findViewById<Button>(R.id.add_credits_button_texts_400).setOnClickListener {
            onPurchaseClicked?.invoke(AddCreditsView.PurchaseType.TEXTS400)
        }
        view.findViewById<Button>(R.id.add_credits_button_minutes_200).setOnClickListener {
            onPurchaseClicked?.invoke(AddCreditsView.PurchaseType.MINUTES200)
        }
        view.findViewById<Button>(R.id.add_credits_button_minutes_400).setOnClickListener {
            onPurchaseClicked?.invoke(AddCreditsView.PurchaseType.MINUTES400)
        }
        view.findViewById<LinearLayout>(R.id.add_credits_button_unlimited).setOnClickListener {
            onPurchaseClicked?.invoke(AddCreditsView.PurchaseType.SUBSCRIPTION_UNLIMITED)
        }
    }

    /**
     * True shows the unlimited row; false makes it gone, so it takes no space in the layout.
     */
    override fun setAvailableSubscription(unlimited: Boolean) {
        val layout = view.findViewById<LinearLayout>(R.id.add_credits_unlimited_layout)
        layout.setViewVisibleOrGone(unlimited)
    }

    /**
     * The four one-off prices are shown exactly as passed, while the unlimited price is inserted
     * into the per-month string resource.
     */
    override fun setPrices(priceTexts200: String,
                           priceTexts400: String,
                           priceMinutes200: String,
                           priceMinutes400: String,
                           priceUnlimited: String) {
        view.findViewById<TextView>(R.id.add_credits_text_price_texts_200).text = priceTexts200
        view.findViewById<TextView>(R.id.add_credits_text_price_texts_400).text = priceTexts400
        view.findViewById<TextView>(R.id.add_credits_text_price_minutes_200).text = priceMinutes200
        view.findViewById<TextView>(R.id.add_credits_text_price_minutes_400).text = priceMinutes400
        view.findViewById<TextView>(R.id.add_credits_text_price_unlimited).text =
                view.context.getString(R.string.line_purchase_per_month, priceUnlimited)
    }

    /**
     * A null count hides its line, while any non-null count, zero included, shows it. The raw
     * number selects the plural form and the formatted number is the displayed argument, so 1 and
     * 5 can pick different wording.
     */
    override fun setCredits(minutes: Int?, texts: Int?) {
        if (minutes != null) {
            view.findViewById<TextView>(R.id.add_credits_minutes_left).setVisible()
            view.findViewById<TextView>(R.id.add_credits_minutes_left).text =
                    view.context.quantityString(R.plurals.add_credits_credits_left, minutes, numberFormat.format(minutes))
        } else {
            view.findViewById<TextView>(R.id.add_credits_minutes_left).setGone()
        }

        if (texts != null) {
            view.findViewById<TextView>(R.id.add_credits_text_messages_left).setVisible()
            view.findViewById<TextView>(R.id.add_credits_text_messages_left).text =
                    view.context.quantityString(R.plurals.add_credits_credits_left, texts, numberFormat.format(texts))
        } else {
            view.findViewById<TextView>(R.id.add_credits_text_messages_left).setGone()
        }
    }

    override fun close() {
        panel.hide()
    }

    override fun setProgress(initiator: AddCreditsView.PurchaseType) {
        // Hiding every spinner before showing one keeps a single spinner visible, even when this
        // is called again with another type.
        buttons.forEach { it.isEnabled = false }
        progresses.forEach { it.setGone() }

        when (initiator) {
            AddCreditsView.PurchaseType.TEXTS200 -> view.findViewById<ProgressBar>(R.id.add_credits_progress_texts_200).setVisible()
            AddCreditsView.PurchaseType.TEXTS400 -> view.findViewById<ProgressBar>(R.id.add_credits_progress_texts_400).setVisible()
            AddCreditsView.PurchaseType.MINUTES200 -> view.findViewById<ProgressBar>(R.id.add_credits_progress_minutes_200).setVisible()
            AddCreditsView.PurchaseType.MINUTES400 -> view.findViewById<ProgressBar>(R.id.add_credits_progress_minutes_400).setVisible()
            AddCreditsView.PurchaseType.SUBSCRIPTION_UNLIMITED -> view.findViewById<ProgressBar>(R.id.add_credits_progress_unlimited).setVisible()
            else -> Unit
        }
    }

    override fun setSuccess() {
        // After the message, the panel goes back to the same idle state that setCanceled restores.
        activity.showSnackbar(R.string.purchase_successful)

        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }

    override fun setCanceled() {
        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }

    override fun setError() {
        activity.showSnackbar(R.string.purchase_error)

        buttons.forEach { it.isEnabled = true }
        progresses.forEach { it.setGone() }
    }
}
