/*
 * Provides the screen where a user searches for phone lines and buys one, acting as the
 * AddLineView that AddLinePresenter drives. onCreate reads the mode from the intent, builds and
 * registers the presenter, then wires the search field and the result list, whose callbacks send
 * user actions back to the presenter. The presenter pushes updates back through setState,
 * setResults and the purchase and switch-option methods. showLinePurchaseView opens a bottom
 * sliding panel whose sections depend on availability flags and on plans already held. The panel
 * is kept in purchasePanel, which setPurchaseProgress reads and back presses close before the
 * activity itself is left.
 */
package com.getkeepsafe.unlisted.lines

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.lines.model.AddLineMode
import com.getkeepsafe.unlisted.domain.lines.model.AvailableLine
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.clearKeyboardFocus
import com.getkeepsafe.unlisted.util.quantityString
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setInvisible
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R
import com.github.ajalt.flexadapter.FlexAdapter

/**
 * Views are looked up with findViewById on every use rather than cached, so each method reads
 * whatever the current layout holds.
 */
class AddLineActivity : BaseActivity(), AddLineView {
    /**
     * Assigned in onCreate before setupListeners and setupList run, because the callbacks they
     * register call into it.
     */
    lateinit private var presenter: AddLinePresenter
    /**
     * Holds a mixed list of AvailableLine, HeaderMatching and HeaderNearby items, each bound by
     * the layout registered for its type in setupList.
     */
    private val adapter = FlexAdapter<Any>()

    /**
     * Non-null only while a purchase panel is open; onBackPressed clears it and
     * showLinePurchaseView replaces it.
     */
    private var purchasePanel: SlidingPanel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_line)

        setSupportActionBar(findViewById(R.id.add_line_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        // The nullable cast yields null when the extra is missing, for example if the activity was
        // started without the intent() factory, so the mode falls back to ADD.
        val mode = intent.getSerializableExtra(KEY_MODE) as AddLineMode? ?: AddLineMode.ADD
        presenter = AddLinePresenter(
            mode,
            app.linesRepository, app.linesProvider,
            UnlistedNavigator(this),
            app.syncRepository,
            app.paymentsProvider, app.analytics,
            app.switchboardProvider,
            app.userPrefsRepository
        )

        registerPresenter(presenter, this)
        // Both setup calls come after the presenter assignment so no listener can fire against an
        // uninitialised lateinit field.
        setupListeners()
        setupList()

    }

    private fun setupList() {
        // A row shows the line's friendly name and location; a click first drops keyboard focus
        // from the search field, then moves focus to the results layout so the field does not
        // regain it, then hands the line to the presenter.
        adapter.register<AvailableLine>(R.layout.item_line_search_result) { line, v, _ ->
            v.findViewById<TextView>(R.id.item_line_friendly_name).text = line.friendly_name
            v.findViewById<TextView>(R.id.item_line_desc).text = line.location
            v.setOnClickListener {
                findViewById<EditText>(R.id.add_line_text_search).clearKeyboardFocus(this)
                findViewById<RelativeLayout>(R.id.add_line_layout_results).requestFocus()
                presenter.onLineClicked(line)
            }
        }

        // The matching header is added on every setResults call, even for zero matches: count 3
        // gives an accent bubble with no hint, while count 0 gives a red bubble and a hint naming
        // the search text.
        adapter.register<HeaderMatching>(R.layout.item_list_generic_header_with_bubble) { header, v, _ ->
            v.findViewById<TextView>(R.id.item_header_text_title).setText(R.string.add_line_header_matching)
            v.findViewById<TextView>(R.id.item_header_text_bubble).text =
                    quantityString(R.plurals.results, header.count, header.count)
            // Both branches set hint visibility, bubble background and text colour, so whatever
            // state a bound view held before is overwritten.
            if(header.count > 0) {
                v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
                v.findViewById<TextView>(R.id.item_header_text_bubble).setBackgroundResource(R.drawable.circle_accent_light)
                v.findViewById<TextView>(R.id.item_header_text_bubble).setTextColor(resources.getColor(R.color.colorAccent))
            } else {
                v.findViewById<TextView>(R.id.item_header_text_hint).setVisible()
                v.findViewById<TextView>(R.id.item_header_text_hint).text =
                        resources.getString(R.string.add_line_no_results, findViewById<EditText>(R.id.add_line_text_search).text.toString())
                v.findViewById<TextView>(R.id.item_header_text_bubble)
                        .setBackgroundResource(R.drawable.circle_pale_red)
                v.findViewById<TextView>(R.id.item_header_text_bubble)
                        .setTextColor(ContextCompat.getColor(this, R.color.red))

            }

        }

        // Uses the same layout as the matching header but always hides the hint and uses accent
        // styling; setResults adds it only when nearby lines exist.
        adapter.register<HeaderNearby>(R.layout.item_list_generic_header_with_bubble) { header, v, _ ->
            v.findViewById<TextView>(R.id.item_header_text_title).setText(R.string.add_line_header_nearby)
            v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
            v.findViewById<TextView>(R.id.item_header_text_bubble).text =
                    quantityString(R.plurals.results, header.count, header.count)
            v.findViewById<TextView>(R.id.item_header_text_bubble).setBackgroundResource(R.drawable.circle_accent_light)
            v.findViewById<TextView>(R.id.item_header_text_bubble).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        }

        findViewById<RecyclerView>(R.id.add_line_recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.add_line_recycler_view).adapter = adapter
        // Focus starts on the results container rather than the search field.
        findViewById<RelativeLayout>(R.id.add_line_layout_results).requestFocus()
    }

    private fun setupListeners() {
        // Only IME_ACTION_SEARCH starts a search, but the listener returns true for every action,
        // so all editor actions are consumed.
        findViewById<EditText>(R.id.add_line_text_search).setOnEditorActionListener { v, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                v.clearKeyboardFocus(this)
                findViewById<RelativeLayout>(R.id.add_line_layout_results).requestFocus()
                presenter.onSearchClicked(findViewById<EditText>(R.id.add_line_text_search).text.toString())
            }
            return@setOnEditorActionListener true
        }
    }

    /**
     * With a panel open, back hides it and clears the field; let returns Unit, which is non-null,
     * so the elvis call to super runs only when no panel is open, making the second press leave
     * the screen.
     */
    override fun onBackPressed() {
        purchasePanel?.let {
            it.hide()
            purchasePanel = null
        } ?: super.onBackPressed()
    }


    /**
     * Each state shows exactly one of the four views: hint for INITIAL, progress for LOADING, list
     * for IDLE and error text for ERROR.
     */
    override fun setState(state: AddLineView.State) {
        when(state) {
            AddLineView.State.INITIAL -> {
                findViewById<ProgressBar>(R.id.add_line_progress).setGone()
                findViewById<RecyclerView>(R.id.add_line_recycler_view).setGone()
                findViewById<TextView>(R.id.add_line_textview_hint).setVisible()
                findViewById<TextView>(R.id.add_line_error).setGone()
            }
            AddLineView.State.LOADING -> {
                findViewById<ProgressBar>(R.id.add_line_progress).setVisible()
                findViewById<RecyclerView>(R.id.add_line_recycler_view).setGone()
                findViewById<TextView>(R.id.add_line_textview_hint).setGone()
                findViewById<TextView>(R.id.add_line_error).setGone()
            }
            AddLineView.State.IDLE -> {
                findViewById<ProgressBar>(R.id.add_line_progress).setGone()
                findViewById<RecyclerView>(R.id.add_line_recycler_view).setVisible()
                findViewById<TextView>(R.id.add_line_textview_hint).setGone()
                findViewById<TextView>(R.id.add_line_error).setGone()
            }
            AddLineView.State.ERROR -> {
                findViewById<ProgressBar>(R.id.add_line_progress).setGone()
                findViewById<RecyclerView>(R.id.add_line_recycler_view).setGone()
                findViewById<TextView>(R.id.add_line_textview_hint).setGone()
                findViewById<TextView>(R.id.add_line_error).setVisible()
            }
        }
    }

    /**
     * The order is matching header, matching lines, then nearby header and nearby lines. For
     * example, 0 matching and 4 nearby gives header(0), header(4) and four lines, six items in
     * all; resetItems replaces the previous contents.
     */
    override fun setResults(linesMatching: List<AvailableLine>, linesNearby: List<AvailableLine>) {
        val items = ArrayList<Any>()
        items.add(HeaderMatching(linesMatching.size))
        items.addAll(linesMatching)
        if(linesNearby.isNotEmpty()) {
            items.add(HeaderNearby(linesNearby.size))
            items.addAll(linesNearby)
        }
        adapter.resetItems(items)
    }

    override fun showLinePurchaseView(line: AvailableLine, openPlans: ArrayList<Plan>,
                                      unlimitedSubscriptionAvailable: Boolean, subscriptionAvailable: Boolean,
                                      trialAvailable: Boolean,
                                      priceSubscription: String, pricePrepaid: String, priceUnlimited: String) {

        // Any panel already open is hidden before the new one is shown, so only one panel is ever
        // referenced.
        purchasePanel?.hide()
        purchasePanel = SlidingPanel.show(R.layout.layout_line_purchase,
                findViewById(android.R.id.content), SlidingPanel.Origin.BOTTOM,
                true)

        purchasePanel?.let {
            it.view.findViewById<TextView>(R.id.line_purchase_textview_number).text = line.friendly_name
            it.view.findViewById<TextView>(R.id.line_purchase_textview_hint).text = line.location
            it.view.findViewById<ImageView>(R.id.line_purchase_button_info).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.phone-lines.example/pricing-faqs")))
            }

            // Already held plans that can be used as credit for this line
            val unlimitedUnlocked = openPlans.any { it.subscription == true && it.unlimited }
            val subscriptionUnlocked = openPlans.any { it.subscription == true && !it.unlimited }
            // Prepaid credit counts any plan whose subscription flag is not true, including a null
            // flag.
            val prepaidUnlocked = openPlans.any { it.subscription != true }

            // The trial layout appears only when a trial is offered and no unlimited credit is
            // held; otherwise the no-trial unlimited layout is shown.
            if(trialAvailable && !unlimitedUnlocked) {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_trial_layout).setVisible()
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_no_trial_layout).setGone()
            } else {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_trial_layout).setGone()
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_no_trial_layout).setVisible()
            }

            // Four cases: no subscription offered or held hides unlimited and subscribe; only
            // standard hides unlimited; only unlimited shows it and hides subscribe; both show
            // unlimited first. Example: unlimited unavailable, standard available and no plans
            // takes the second branch.
            if(!unlimitedSubscriptionAvailable && !subscriptionAvailable && !unlimitedUnlocked && !subscriptionUnlocked) {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout).setGone()
                it.view.findViewById<Button>(R.id.line_purchase_button_unlimited).setGone()
                it.view.findViewById<LinearLayout>(R.id.line_purchase_button_subscribe).setGone()
            } else if(!unlimitedSubscriptionAvailable && !unlimitedUnlocked) {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout).setGone()
                it.view.findViewById<Button>(R.id.line_purchase_button_unlimited).setGone()
            } else if(!subscriptionAvailable && !subscriptionUnlocked) {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout).setVisible()
                // Pay-as-you-go is made invisible rather than gone, leaving it ready for the
                // slide-in done by the pay-as-you-go button.
                it.view.findViewById<LinearLayout>(R.id.line_purchase_pay_as_you_go_layout).setInvisible()
                it.view.findViewById<LinearLayout>(R.id.line_purchase_button_subscribe).setGone()
            } else {
                it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout).setVisible()
                it.view.findViewById<LinearLayout>(R.id.line_purchase_pay_as_you_go_layout).setInvisible()
            }

            // Unlimited labels are filled only when unlimited is offered or held; held unlimited
            // credit replaces the monthly price subtitle with the use-credit text.
            if(unlimitedSubscriptionAvailable || unlimitedUnlocked) {
                it.view.findViewById<TextView>(R.id.line_purchase_unlimited_trial_label).text =
                        getString(R.string.line_purchase_unlimited_trial, priceUnlimited)
                if(unlimitedUnlocked) {
                    it.view.findViewById<TextView>(R.id.line_purchase_button_subscribe_unlimited_no_trial_subtitle).text =
                            getString(R.string.line_purchase_use_credit)
                } else {
                    it.view.findViewById<TextView>(R.id.line_purchase_button_subscribe_unlimited_no_trial_subtitle).text =
                            getString(R.string.line_purchase_per_month, priceUnlimited)
                }
            }

            // Each price label shows the use-credit text when a matching plan is held. Otherwise
            // the subscription price goes through the per-month format, while the prepaid price is
            // shown as given.
            if(subscriptionUnlocked) {
                it.view.findViewById<TextView>(R.id.line_purchase_text_price_subscription).text =
                        getString(R.string.line_purchase_use_credit)
            } else {
                it.view.findViewById<TextView>(R.id.line_purchase_text_price_subscription).text =
                        getString(R.string.line_purchase_per_month, priceSubscription)
            }

            if(prepaidUnlocked) {
                it.view.findViewById<TextView>(R.id.line_purchase_text_price_prepaid).text =
                        getString(R.string.line_purchase_use_credit)
            } else {
                it.view.findViewById<TextView>(R.id.line_purchase_text_price_prepaid).text =
                        pricePrepaid
            }

            // Every button passes the same line to the presenter; the trial and no-trial unlimited
            // buttons both call onPurchaseLineUnlimitedSubscription, so the view itself draws no
            // distinction between them.
            it.view.findViewById<LinearLayout>(R.id.line_purchase_button_prepay).setOnClickListener {
                presenter.onPurchaseLinePrepaid(line)
            }
            it.view.findViewById<LinearLayout>(R.id.line_purchase_button_subscribe_unlimited_no_trial).setOnClickListener {
                presenter.onPurchaseLineUnlimitedSubscription(line)
            }
            it.view.findViewById<Button>(R.id.line_purchase_button_subscribe_unlimited_trial).setOnClickListener {
                presenter.onPurchaseLineUnlimitedSubscription(line)
            }
            it.view.findViewById<LinearLayout>(R.id.line_purchase_button_subscribe).setOnClickListener {
                presenter.onPurchaseLineSubscription(line)
            }
            // The payment frame's width is read at click time. With a width of 1080, the unlimited
            // layout slides to -1080 and is then made invisible, while pay-as-you-go starts at
            // 1080 and slides to 0.
            it.view.findViewById<Button>(R.id.line_purchase_button_pay_as_you_go).setOnClickListener { _ ->
                val screenWidth = it.view.findViewById<FrameLayout>(R.id.line_purchase_layout_payment).width.toFloat()
                val previous = it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout)
                previous.animate().translationX(-screenWidth).withEndAction {
                    previous.setInvisible()
                }.start()

                val next = it.view.findViewById<LinearLayout>(R.id.line_purchase_pay_as_you_go_layout)
                next.setVisible()
                next.translationX = screenWidth
                next.animate().translationX(0.0f).start()
            }
            // This is the mirror of the pay-as-you-go handler: pay-as-you-go slides out to the
            // left and unlimited slides in from the right by the frame width.
            it.view.findViewById<Button>(R.id.line_purchase_button_unlimited).setOnClickListener { _ ->
                val screenWidth = it.view.findViewById<FrameLayout>(R.id.line_purchase_layout_payment).width.toFloat()
                val previous = it.view.findViewById<LinearLayout>(R.id.line_purchase_pay_as_you_go_layout)
                previous.animate().translationX(-screenWidth).withEndAction {
                    previous.setInvisible()
                }.start()

                val next = it.view.findViewById<LinearLayout>(R.id.line_purchase_unlimited_layout)
                next.setVisible()
                next.translationX = screenWidth
                next.animate().translationX(0.0f).start()
            }
        }
    }

    /**
     * The safe calls make this a no-op once the panel has been closed; buttons become invisible
     * rather than gone while the progress bar shows.
     */
    override fun setPurchaseProgress(inProgress: Boolean) {
        if(inProgress) {
            purchasePanel?.view?.findViewById<ProgressBar>(R.id.line_purchase_progress)?.setVisible()
            purchasePanel?.view?.findViewById<LinearLayout>(R.id.line_purchase_layout_buttons)?.setInvisible()
        } else {
            purchasePanel?.view?.findViewById<ProgressBar>(R.id.line_purchase_progress)?.setGone()
            purchasePanel?.view?.findViewById<LinearLayout>(R.id.line_purchase_layout_buttons)?.setVisible()
        }
    }

    override fun setPurchaseCanceled() {
    }

    /**
     * Only a snackbar is shown; the purchase panel is neither hidden nor cleared here.
     */
    override fun setPurchaseSuccess() {
        showSnackbar(R.string.purchase_successful)
    }

    override fun setPurchaseError() {
        showSnackbar(R.string.purchase_error)
    }

    /**
     * Both switch variants retitle the toolbar and reveal the change banner; the paid variant also
     * formats the day count and price into the banner text.
     */
    override fun showFreeSwitchLineOption() {
        findViewById<Toolbar>(R.id.add_line_toolbar).title = getString(R.string.add_line_switch_title)
        findViewById<FrameLayout>(R.id.add_line_layout_change).setVisible()
        findViewById<TextView>(R.id.add_line_textview_change).text = getString(R.string.add_line_free_change)
    }

    override fun showPaidSwitchLineOption(days: Int, price: String) {
        findViewById<Toolbar>(R.id.add_line_toolbar).title = getString(R.string.add_line_switch_title)
        findViewById<FrameLayout>(R.id.add_line_layout_change).setVisible()
        findViewById<TextView>(R.id.add_line_textview_change).text = getString(R.string.add_line_paid_change, days, price)
    }

    /**
     * Only the title changes; the change banner is left as the layout defines it.
     */
    override fun showFirstLineOption() {
        findViewById<Toolbar>(R.id.add_line_toolbar).title = getString(R.string.add_line_first_title)
    }

    /**
     * These are marker items for the adapter; as data classes they compare equal when their counts
     * are equal.
     */
    data class HeaderMatching(val count: Int)
    data class HeaderNearby(val count: Int)

    companion object {
        private const val KEY_MODE = "KEY_MODE"
        /**
         * Stores the mode as a Serializable extra under KEY_MODE, which onCreate reads back,
         * falling back to ADD when it is absent.
         */
        fun intent(context: Context, mode: AddLineMode): Intent {
            val intent = Intent(context, AddLineActivity::class.java)
            intent.putExtra(KEY_MODE, mode)
            return intent
        }
    }
}
