/*
 * The home screen shows the user's phone lines in a navigation drawer, the selected line's
 * messages, calls and voicemail as bottom tabs over a view pager, and the line's credits and
 * expiration state. MainPresenter drives the screen through the MainView callbacks (setLines,
 * setSelectedLine, setCredits, purchase state), and click listeners send user actions back to it.
 * A context action bar shows ContextMenuCallback menus, and the add-credits panel and onboarding
 * panel slide in over the layout. Switching lines restarts the activity with the new line's theme.
 * At startup the activity also registers the FCM push token, and with Twilio Voice when the token
 * changed.
 */
package com.getkeepsafe.unlisted.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ActionMode
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.getkeepsafe.unlisted.base.BackPressHandler
import com.getkeepsafe.unlisted.base.ProximityOffActivity
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.LineViewModel
import com.getkeepsafe.unlisted.domain.lines.model.PurchaseResult
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.home.onboarding.OnboardingPresenter
import com.getkeepsafe.unlisted.home.onboarding.OnboardingSlidingPanel
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.util.formatRemainingTime
import com.getkeepsafe.unlisted.util.quantityString
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setInvisible
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.getkeepsafe.unlisted.util.visibleIf
import com.github.ajalt.flexadapter.FlexAdapter
import com.github.ajalt.flexadapter.viewBinderStub
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import com.unlistedmobile.unlisted.R

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.item_line.view.*

import timber.log.Timber

import java.text.NumberFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : ProximityOffActivity(), MainView, ContextMenuView {

    /**
     * Holds either LineViewModel rows or the single NoLinesHint placeholder, because resetItems
     * replaces the whole list in setLines and showEmptyState.
     */
    private val adapter = FlexAdapter<Any>()
    /**
     * Locale-aware integer formatter used for every credit count, so 1200 shows with grouping, for
     * example "1,200" in a US locale.
     */
    private var numberFormat = NumberFormat.getIntegerInstance()

    /**
     * Non-null only while the contextual action bar is showing; onDestroyActionMode and the tab
     * listener set it back to null.
     */
    private var actionMode : ActionMode? = null
    /**
     * Read on each action-mode callback rather than captured, so a later showContextMenu call
     * swaps in a new callback without restarting the action mode.
     */
    private var actionModeCallback : ContextMenuCallback? = null
    /**
     * Set only by setSelectedLine; showAddCreditsWindow and switchLine read it, so they must not
     * run before the presenter has selected a line.
     */
    private lateinit var selectedLine : LineViewModel
    /**
     * Created once by setupViewPager and then reused for the activity's lifetime.
     */
    private var navigationAdapter : NavigationAdapter? = null
    private lateinit var presenter : MainPresenter

    private var addCreditsPanel: AddCreditsPanel? = null
    /**
     * Tracks the open onboarding panel; each panel's hide callback resets it to null, and
     * switchLine checks it to decide whether onboarding continues after a restart.
     */
    internal var onboardingPanel: OnboardingSlidingPanel? = null

    /**
     * Marker item for the drawer list when the user has no lines; it has a static layout and binds
     * no data.
     */
    private object NoLinesHint

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before any synthetic view property such as toolbar or
        // home_layout is touched.
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Built before the setup helpers run, because their click listeners call the lateinit
        // presenter.
        presenter = MainPresenter(
                app.syncRepository,
                app.userProvider,
                app.linesProvider,
                UnlistedNavigator(this),
                app.paymentsProvider,
                app.analytics
        )
        registerPresenter(presenter, this)

        val drawerToggle = ActionBarDrawerToggle(
                this,
                home_layout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        home_layout.addDrawerListener(drawerToggle)
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        drawerToggle.syncState()

        setupTabs()
        setupDrawer()
        setupSelectedNumber()

        registerPushToken()

        drawer_hint_credit_available.setOnClickListener { presenter.onCreditAvailableClick() }

        // CONTINUE_WITH_ONBOARDING is checked first, so it wins when both extras are set.
        // Continuing onboarding shows the panel at once, without animation, at the PAGE_COLOR
        // step. A fresh start waits 300 ms and animates it in from the first step.
        intent?.let {
            if (it.getBooleanExtra(CONTINUE_WITH_ONBOARDING, false)) {
                val panel = OnboardingSlidingPanel(step = OnboardingPresenter.PAGE_COLOR)
                panel.show(this, home_layout, animate = false)
                // Clearing the field on hide keeps switchLine and showNumberOnboarding from acting
                // on a panel that is already gone.
                panel.setOnHide {
                    onboardingPanel = null
                }
                onboardingPanel = panel
            } else if (it.getBooleanExtra(START_WITH_ONBOARDING, false)) {
                // Show the onboarding panel after a short delay
                home_layout.postDelayed({
                    val panel = OnboardingSlidingPanel()
                    panel.show(this, home_layout)
                    panel.setOnHide {
                        onboardingPanel = null
                    }
                    onboardingPanel = panel
                }, 300)
            }

        }

        proximityEnabled = false
    }

    companion object {
        /**
         * NEW_TASK with CLEAR_TASK removes the existing back stack, so this activity becomes the
         * task's only screen. The flag decides whether number onboarding opens on arrival.
         */
        fun intent(context: Context, startWithNumberOnboarding: Boolean) : Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(START_WITH_ONBOARDING, startWithNumberOnboarding)
            return intent
        }

        /**
         * Default shared-preferences key holding the last chosen bottom tab, so the tab is kept
         * across restarts, including the restart done by switchLine.
         */
        private const val SELECTED_TAB = "SELECTED_TAB"
        private const val START_WITH_ONBOARDING = "START_WITH_ONBOARDING"
        private const val CONTINUE_WITH_ONBOARDING = "CONTINUE_WITH_ONBOARDING"
    }

    override fun onStart() {
        super.onStart()

        // Make sure the drawer is closed
        try {
            // Closes the drawer without animation every time the screen becomes visible again, and
            // any exception from the call is ignored.
            home_layout?.closeDrawer(GravityCompat.START, false)
        } catch (e: Exception) {
        }
    }

    /**
     * Back is consumed in priority order: the add-credits panel if it was showing, then the
     * current pager page if it handles back itself, then an open drawer. Only if none of these
     * takes it does the default finish behaviour run.
     */
    override fun onBackPressed() {
        if (addCreditsPanel?.hide() == true) {
            return
        }

        if (navigationAdapter?.primaryItem is BackPressHandler) {
            if ((navigationAdapter?.primaryItem as BackPressHandler).onBackPressed()) {
                return
            }
        }

        if (home_layout.isDrawerOpen(GravityCompat.START)) {
            home_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Writes the same two counts to the drawer headers and to the home status bar. The plural form
     * is picked from the raw count and the formatted string fills the placeholder, so 1 picks the
     * singular and 1200 the plural with "1,200".
     */
    override fun setCredits(credits : Credits) {
        val textCredits = credits.textCredits
        val callCredits = credits.callCredits

        drawer_header_texts.findViewById<TextView>(R.id.line_textview_units_value).text = numberFormat.format(textCredits)
        drawer_header_minutes.findViewById<TextView>(R.id.line_textview_units_value).text = numberFormat.format(callCredits)
        home_text_text_credits.text = quantityString(R.plurals.home_text_credits, textCredits, numberFormat.format(textCredits))
        home_text_minute_credits.text = quantityString(R.plurals.home_minute_credits, callCredits, numberFormat.format(callCredits))
    }

    override fun setCreditsVisible(visible: Boolean) {
        drawer_credits_panel.visibleIf(visible)
        home_line_status_bar.visibleIf(visible)
    }

    /**
     * Three cases: a line can take credits now, a line opens later, or none will open, which hides
     * the hint. The day count truncates and then adds one. An opening 36 hours away converts to 1
     * day and shows 2. One already past by a few hours converts to 0 and shows 1.
     */
    override fun setLineCreditAvailable(available: Boolean, nearestOpeningAt: Date?) {
        if (available) { // A line is available to receive credits
            drawer_hint_credit_available.setVisible()
            drawer_hint_text.setText(R.string.drawer_credit_available_hint)
        } else if (nearestOpeningAt != null) { // There is no line available to receive credits
            drawer_hint_credit_available.setVisible()

            val daysRemaining = TimeUnit.DAYS.convert(
                    nearestOpeningAt.time - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS).toInt() + 1 // Add 1 so 0 days -> 1 day, 1 day -> 2 days

            drawer_hint_text.text = quantityString(
                    R.plurals.drawer_credit_line_available_in_days,
                    daysRemaining,
                    daysRemaining,
                    Products.productPlanUnlock.price()
            )
        } else { // There are no lines available to receive credits
            drawer_hint_credit_available.setGone()
        }
    }

    /**
     * Only the first call builds the pager for this line id. A different line is shown by
     * restarting the activity through switchLine.
     */
    override fun setSelectedLine(line: LineViewModel) {
        selectedLine = line

        setupViewPager(line.line.id)
        // Badge index 0 is the messages tab and index 2 the voicemail tab; an empty string clears
        // the badge, so zero counts show nothing.
        home_bottom_bar.setNotification(if (line.newMessagesCount > 0) line.newMessagesCount.toString() else "", 0)
        home_bottom_bar.setNotification(if (line.newVoicemailCount > 0) line.newVoicemailCount.toString() else "", 2)

        home_line_name.text = line.line.description
        home_line_number.text = line.line.friendly_name

        val expiration = line.line.plan?.expiration_date

        // Unlimited lines hide the status bar. A plan with an expiration date shows the remaining
        // time. A line with neither shows the subscription label.
        if (line.line.plan?.unlimited == true) {
            home_text_line_expiration.text = getString(R.string.line_state_updates_unlimited)
            home_line_status_bar.setGone()
        } else if (expiration != null) {
            home_text_line_expiration.text = expiration.formatRemainingTime(this)
            home_line_status_bar.setVisible()
        } else {
            home_text_line_expiration.text = getText(R.string.line_subscription)
            home_line_status_bar.setVisible()
        }
    }

    /**
     * Mirror of setLines: swaps the drawer list to the placeholder row, disables add-credits,
     * since there is no line to credit, and shows the no-numbers panel in place of the pager.
     */
    override fun showEmptyState() {
        adapter.resetItems(listOf(NoLinesHint))
        drawer_button_add_credits.isEnabled = false

        home_panel_no_numbers.setVisible()
        home_selected_line.setGone()
        home_view_pager.setGone()
        home_text_line_expiration.setGone()
        drawer_button_add_number.setText(getText(R.string.button_add_first_number))
    }

    override fun setLines(lines : List<LineViewModel>) {
        adapter.resetItems(lines)
        drawer_button_add_credits.isEnabled = true

        home_panel_no_numbers.setGone()
        home_selected_line.setVisible()
        home_view_pager.setVisible()
        home_text_line_expiration.setVisible()
        drawer_button_add_number.setText(getText(R.string.button_add_number))
    }

    /**
     * The action mode starts only when none is active; later calls just replace the callback and
     * refresh. Each system callback forwards to whatever actionModeCallback holds at that moment.
     * Destroying the mode notifies onClose and clears both fields.
     */
    override fun showContextMenu(callback: ContextMenuCallback) {
        actionModeCallback = callback
        if (actionMode == null) {
            actionMode = startSupportActionMode(object: ActionMode.Callback {
                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    actionModeCallback?.onMenuItemClick(item?.itemId ?: 0)
                    return true
                }
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    menu?.let {
                        actionModeCallback?.onCreateMenu(it)
                    }
                    return true
                }
                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    menu?.let {
                        actionModeCallback?.onPrepareMenu(it)
                    }
                    return true
                }
                override fun onDestroyActionMode(mode: ActionMode?) {
                    actionModeCallback?.onClose()
                    actionMode = null
                    actionModeCallback = null
                }
            })
        }

        updateContextMenu()
    }

    override fun updateContextMenu() {
        // invalidate makes the action mode run onPrepareActionMode again, so the callback can
        // change menu items; the title is then read from the current callback.
        actionMode?.invalidate()
        actionMode?.title = actionModeCallback?.getTitle()
    }

    override fun closeContextMenu() {
        // Finishing the mode leads to onDestroyActionMode, which calls onClose and clears the
        // fields; the callback is also cleared here directly.
        actionMode?.finish()
        actionModeCallback = null
    }

    override fun showAddCreditsWindow() {
        // Hides any panel already shown, so only one add-credits panel is on screen and back-press
        // handling targets the newest one.
        addCreditsPanel?.hide()

        val panel = AddCreditsPanel(
                selectedLine.line,
                app.syncRepository,
                app.paymentsProvider,
                app.userProvider
        )

        addCreditsPanel = panel

        // Attached to the window's root content view so it overlays the drawer and the toolbar.
        panel.show(findViewById(android.R.id.content), this)
    }

    override fun setPurchaseResult(result : PurchaseResult) {
        // Undoes setPurchaseProgress by swapping the spinner back for the hint icon and text. Only
        // SUCCESS and ERROR show a snackbar; any other result just restores the hint.
        drawer_hint_progress.setGone()
        drawer_hint_icon.setVisible()
        drawer_hint_text.setVisible()

        when(result) {
            PurchaseResult.SUCCESS -> showSnackbar(R.string.purchase_successful)
            PurchaseResult.ERROR -> showSnackbar(R.string.purchase_error)
            else -> {}
        }
    }

    override fun setPurchaseProgress() {
        drawer_hint_progress.setVisible()
        drawer_hint_icon.setGone()
        // The text is made invisible rather than gone, so the hint row keeps its size while the
        // spinner shows.
        drawer_hint_text.setInvisible()
    }

    override fun enableDeveloperOptions() {
        drawer_button_developer_settings.setVisible()
    }

    override fun closeDrawer() {
        home_layout.closeDrawers()
    }

    /**
     * With the drawer open, it slides off to the left over 150 ms while the scrim fades. The
     * restart is delayed only 125 ms, so it begins shortly before the animation ends. With the
     * drawer closed there is no animation and no delay.
     */
    override fun switchLine(line: Line, onboarding: Boolean) {
        var delay = 0L
        if (home_layout.isDrawerOpen(GravityCompat.START)) {
            delay = 125L
            // Slide the drawer away while fading out the scrim
            val scrimColor = ResourcesCompat.getColor(resources, R.color.drawer_scrim_color, null)
            // The scrim alpha scales down with the animation's progress: a base alpha of 153
            // becomes 76 halfway through and 0 at the end.
            home_drawer.animate()
                    .translationX(-home_drawer.width.toFloat())
                    .setDuration(150L)
                    .setUpdateListener { animation ->
                        home_layout.setScrimColor(Color.argb(
                                (Color.alpha(scrimColor) * (1.0 - animation.animatedFraction)).toInt(),
                                Color.red(scrimColor),
                                Color.green(scrimColor),
                                Color.blue(scrimColor)
                        ))
                        home_layout.invalidate()
                    }
                    .start()
        }

        home_layout.postDelayed({
            line.color?.let {
                // The theme is stored before the new instance is started, so that instance opens
                // in the line's color.
                app.themeSettings.theme = AppTheme.fromColor(it)
            }

            startActivity(Intent(this@MainActivity, MainActivity::class.java).also {
                // A requested onboarding restarts it from the beginning. Otherwise an open
                // onboarding panel carries over only when the chosen line is the current one.
                if (onboarding) {
                    it.putExtra(START_WITH_ONBOARDING, true)
                } else if (selectedLine.line.id == line.id && onboardingPanel != null) {
                    it.putExtra(CONTINUE_WITH_ONBOARDING, true)
                }
            })
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_no_fade)
            // Cross-fades into the new instance and then finishes this one, so the line switch
            // replaces the screen instead of stacking it.
            supportFinishAfterTransition()
        }, delay)
    }

    override fun showNumberOnboarding() {
        // Hides any panel already open, so a second request starts a fresh panel instead of
        // stacking two.
        onboardingPanel?.hide()

        val panel = OnboardingSlidingPanel()
        panel.show(this, home_layout)
        panel.setOnHide {
            onboardingPanel = null
        }
        onboardingPanel = panel
    }

    // Setup the bottom navigation "tab" selection bar
    private fun setupTabs() {
        val tv = TypedValue()
        // Reads colorPrimary from the current theme, so the active tab color follows the line's
        // theme.
        theme.resolveAttribute(R.attr.colorPrimary, tv, true)

        // Change colors
        home_bottom_bar.accentColor = tv.data
        home_bottom_bar.inactiveColor = ResourcesCompat.getColor(resources, R.color.black_50, null)
        home_bottom_bar.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
        home_bottom_bar.setNotificationBackgroundColor(ResourcesCompat.getColor(resources, R.color.red, null))
        home_bottom_bar.addItem(AHBottomNavigationItem(getString(R.string.title_messages), R.drawable.message_nav))
        home_bottom_bar.addItem(AHBottomNavigationItem(getString(R.string.title_calls), R.drawable.calls_nav))
        home_bottom_bar.addItem(AHBottomNavigationItem(getString(R.string.title_voicemail), R.drawable.voicemail_nav))
        // Reselecting the current tab returns false and does nothing more. A real change first
        // ends any open context menu, because its actions belong to the page being left, then
        // moves the pager without animation and saves the position.
        home_bottom_bar.setOnTabSelectedListener { position, wasSelected ->
            if (wasSelected) {
                return@setOnTabSelectedListener false
            }

            // Close context menu (if open)
            actionMode?.let {
                it.finish()
                actionModeCallback?.onClose()
                actionMode = null
                actionModeCallback = null
            }

            home_view_pager.setCurrentItem(position, false)

            PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit().putInt(SELECTED_TAB, position).apply()
            return@setOnTabSelectedListener true
        }

        val selectedTab = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(SELECTED_TAB, 0)
        // Restores the saved tab; the false argument keeps the selection listener from firing, so
        // nothing is written back. setupViewPager later reads this position to set the pager's
        // page.
        home_bottom_bar.setCurrentItem(selectedTab, false)

        home_button_options.setOnClickListener {
            presenter.onSettingsClick()
        }
    }

    // Creates the pager adapter once and syncs it with the selected tab
    private fun setupViewPager(lineId: Int) {
        // The line id from the first call stays fixed for the adapter's life.
        if (navigationAdapter == null) {
            navigationAdapter = NavigationAdapter(lineId, supportFragmentManager)
            home_view_pager.adapter = navigationAdapter

            // Starts the pager on whichever tab the bottom bar restored from preferences.
            home_view_pager.setCurrentItem(home_bottom_bar.currentItem, false)
        }
    }

    private fun setupSelectedNumber() {
        // Tapping the selected-line header opens the drawer that lists all lines.
        home_selected_line.setOnClickListener { home_layout.openDrawer(home_drawer) }

        home_line_status_bar_panel_credits.setOnClickListener {
            presenter.onAddCreditsClicked()
        }

        home_text_line_expiration.setOnClickListener {
            navigator.navigateTo(Screen.SETTINGS)
        }
    }

    private fun setupDrawer() {
        // Counts update categories, not messages: 3 new texts and no voicemail give 1 and the
        // "texts" label, while texts and voicemail together give 2 and the "multiple" label. An
        // unlimited line with no updates still shows its unlimited label but no red marker.
        adapter.registerType<LineViewModel>(R.layout.item_line, apply = { model, v, _ ->
            v.line_name.text = model.line.description
            v.line_number.text = model.line.friendly_name

            val numberOfNewUpdates = (if (model.newMessagesCount > 0) 1 else 0) + (if (model.newVoicemailCount > 0) 1 else 0)

            if (numberOfNewUpdates > 0) {
                v.line_red_marker.setVisible()
                v.line_textview_updates.setVisible()
            } else {
                v.line_red_marker.setInvisible()
                v.line_textview_updates.setInvisible()
            }

            if (model.line.isUnlimited) {
                v.line_textview_updates.setVisible() // Show that the line is unlimited
            }

            when {
                numberOfNewUpdates > 1 -> v.line_textview_updates.text = getString(R.string.line_state_updates_multiple)
                model.newMessagesCount > 0 -> v.line_textview_updates.text = getString(R.string.line_state_updates_texts)
                model.newVoicemailCount > 0 -> v.line_textview_updates.text = getString(R.string.line_state_updates_voicemails)
                model.line.isUnlimited -> v.line_textview_updates.text = getString(R.string.line_state_updates_unlimited)
            }

            val color = ResourcesCompat.getColor(resources,
                    model.line.color?.let {
                        // The line's color is mapped through AppTheme to a color resource; lines
                        // without a color use colorPrimary.
                        AppTheme.fromColor(it).color
                    } ?: R.color.colorPrimary, null)

            v.line_name.setTextColor(color)
            v.line_textview_updates.setTextColor(color)
            v.line_textview_updates.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            v.line_textview_updates.background.alpha = 22

            v.setOnClickListener {
                presenter.onLineClicked(model.line)
            }
        })

        // The placeholder row has a fixed layout, so its binder does nothing.
        adapter.registerType<NoLinesHint>(R.layout.item_hint_no_lines, apply = viewBinderStub)

        home_recycler_lines.layoutManager = LinearLayoutManager(this)
        home_recycler_lines.adapter = adapter

        // Text Units
        drawer_header_texts.findViewById<TextView>(R.id.line_textview_units_title).text = getText(R.string.line_texts_title)

        // Call Units
        drawer_header_minutes.findViewById<TextView>(R.id.line_textview_units_title).text = getText(R.string.line_minutes_title)

        home_button_get_first_number.setOnClickListener { presenter.onAddLineClicked() }
        drawer_button_add_number.setOnClickListener { presenter.onAddLineClicked() }
        drawer_button_add_credits.setOnClickListener { presenter.onAddCreditsClicked() }
        drawer_button_settings.setOnClickListener { navigator.navigateTo(Screen.HUB) }
        drawer_button_developer_settings.setOnClickListener { navigator.navigateTo(Screen.DEVELOPER_SETTINGS) }

        // Color drawer scrim as a constant
        home_layout.setScrimColor(ResourcesCompat.getColor(resources, R.color.drawer_scrim_color, null))
    }

    private fun registerPushToken() {
        // Once the FCM token is available, it goes to the calls provider and the presenter on
        // every launch. The Twilio access token is fetched in the background, followed by Voice
        // registration on the FCM channel, only when the token differs from the stored FCM_TOKEN
        // preference.
        FirebaseInstanceId.getInstance()
                .instanceId.addOnSuccessListener(OnSuccessListener<InstanceIdResult> { instanceIdResult ->
            app.callsProvider.register(instanceIdResult.token)
            presenter.registerPushToken(instanceIdResult.token)

            val oldToken = app.userPrefsRepository.getString(UserProvider.FCM_TOKEN)
            if (instanceIdResult.token != oldToken) {
                app.userProvider.getTwilioAccessToken().subscribeInBackground({ access ->
                    Voice.register(access.accessToken, Voice.RegistrationChannel.FCM, instanceIdResult.token, object: RegistrationListener {
                        override fun onError(exception: RegistrationException, accessToken: String, fcmToken: String) {
                            // Registration errors are only logged, and success needs no further
                            // action here.
                            Timber.e(exception)
                        }
                        override fun onRegistered(accessToken: String, fcmToken: String) {
                        }
                    })
                })
            }
        })
    }

}
