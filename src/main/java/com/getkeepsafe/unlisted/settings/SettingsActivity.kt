/*
 * Shows the settings screen for one phone line and turns taps into calls on SettingsPresenter,
 * which answers through the SettingsView methods implemented here (setLine, showCallForwarding,
 * showForwardingNumbers and the error snackbars). Sub-screens for color, notification style,
 * extending the line, greetings and renaming open as bottom SlidingPanels. Only one panel is
 * tracked at a time in slidingPanel: each opener hides the current panel first, and each panel's
 * hide callback clears that field and stops or disposes the presenter it created. The line field
 * is filled by setLine, and handlers that need a line do nothing until it is set.
 */
package com.getkeepsafe.unlisted.settings

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.res.ResourcesCompat

import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.user.model.CallForwardingOption
import com.getkeepsafe.unlisted.domain.user.model.PlanStatus
import com.getkeepsafe.unlisted.settings.colors.ColorsPresenter
import com.getkeepsafe.unlisted.settings.colors.ColorsViewImpl
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter
import com.getkeepsafe.unlisted.settings.greetings.GreetingsViewImpl
import com.getkeepsafe.unlisted.settings.notifications.NotificationStylePresenter
import com.getkeepsafe.unlisted.settings.notifications.NotificationStyleViewImpl
import com.getkeepsafe.unlisted.ui.DEFAULT_ANIM_TIME
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.AudioPlayer
import com.getkeepsafe.unlisted.util.AudioRecorder
import com.getkeepsafe.unlisted.util.formatRemainingTime
import com.getkeepsafe.unlisted.util.hideKeyboard
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible

import com.unlistedmobile.unlisted.R

import timber.log.Timber

class SettingsActivity : BaseActivity(), SettingsView {
    /**
     * Created and registered in onCreate; being lateinit, any use before onCreate runs throws.
     */
    lateinit internal var presenter: SettingsPresenter

    /**
     * The panel currently on screen, or null when none is open; onBackPressed uses it to decide
     * between closing a panel and leaving the screen.
     */
    private var slidingPanel: SlidingPanel? = null
    /**
     * Last value passed to setLine; readable from outside but written only there.
     */
    var line: Line? = null
        private set

    /**
     * Remembered in onCreateContextMenu because onContextItemSelected receives only the MenuItem,
     * not the row that was long-pressed.
     */
    private var contextNumber: ForwardingNumber? = null

    /**
     * Each sub-screen presenter lives only while its panel is shown and is nulled in that panel's
     * hide callback.
     */
    private var colorsPresenter: ColorsPresenter? = null
    private var notificationStylePresenter: NotificationStylePresenter? = null
    private var greetingsPresenter: GreetingsPresenter? = null
    private var extendLinePresenter: ExtendLinePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The view is attached through registerPresenter; the presenter then pushes state back
        // through the SettingsView methods below.
        presenter = SettingsPresenter(app.linesProvider, app.voicemailsProvider, navigator, app.paymentsProvider, app.syncRepository)
        registerPresenter(presenter, this)

        // Rename, manage subscription and delete need the current line, so their taps are ignored
        // while setLine has not run or was given null.
        findViewById<RelativeLayout>(R.id.settings_button_name).setOnClickListener { line?.let { showRenameDialog(it) } }
        findViewById<View>(R.id.settings_button_color).setOnClickListener { presenter.onLineColorClick() }
        findViewById<View>(R.id.settings_button_notification_style).setOnClickListener { presenter.onNotificationStyleClick() }
        findViewById<View>(R.id.settings_button_extend).setOnClickListener { presenter.onExtendLineClick() }
        findViewById<View>(R.id.settings_button_manage_subscription).setOnClickListener { line?.let { presenter.onManageSubscriptionClick(it) } }
        findViewById<View>(R.id.settings_button_delete).setOnClickListener { line?.let { showDeleteDialog(it) } }

        // Both the radio button and its surrounding row send the same option, so a tap anywhere on
        // the row counts; the presenter decides the result and showCallForwarding then sets all
        // three buttons.
        findViewById<RadioButton>(R.id.settings_radio_forwarding_normal).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.NORMAL) }
        findViewById<LinearLayout>(R.id.settings_layout_forwarding_normal).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.NORMAL) }

        findViewById<RadioButton>(R.id.settings_radio_forwarding_voicemail).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.VOICEMAIL) }
        findViewById<RelativeLayout>(R.id.settings_layout_forwarding_voicemail).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.VOICEMAIL) }

        findViewById<RadioButton>(R.id.settings_radio_forwarding_disable).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.DISABLE) }
        findViewById<RelativeLayout>(R.id.settings_layout_forwarding_disable).setOnClickListener { presenter.onCallForwardingOptionClick(CallForwardingOption.DISABLE) }

        findViewById<View>(R.id.settings_button_voicemail).setOnClickListener { showGreetingsWindow() }
        findViewById<View>(R.id.settings_button_add_forwarding_number).setOnClickListener { presenter.onAddForwardingNumberClick() }

        findViewById<View>(R.id.settings_button_resubscribe).setOnClickListener { presenter.onResubscribeClick() }

        // Opened with a zero open-animation duration so the screen appears with the color panel
        // already showing.
        if (intent?.getBooleanExtra(START_WITH_COLORS_SLIDER, false) == true) {
            showLineColorWindow(false)
        }
    }

    override fun openUri(uriString: String) {
        // startActivity throws when no app can handle the VIEW intent; the throwable is only
        // logged and the screen stays open.
        try {
            val uri = Uri.parse(uriString)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (throwable: Throwable) {
            Timber.e(throwable, "Can't open URI: $uriString")
        }
    }

    /**
     * The presenter-driven path always animates, unlike the start-up path in onCreate.
     */
    override fun showLineColorWindow() {
        showLineColorWindow(true)
    }

    override fun showNotificationTypeWindow(line: Line) {
        // Hiding first keeps a single panel on screen; the old panel's own hide callback stops the
        // presenter it owned.
        slidingPanel?.hide()

        val container = findViewById<ViewGroup>(android.R.id.content)
        val panel = SlidingPanel.show(R.layout.layout_notification_style, container,
                SlidingPanel.Origin.BOTTOM, true)

        // Built from the line passed in by the presenter rather than the line field.
        notificationStylePresenter = NotificationStylePresenter(line, app.linesProvider)
        notificationStylePresenter?.let {
            it.start(NotificationStyleViewImpl(this, panel, panel.view, it))
        }

        // Stops the presenter once the panel closes so it no longer drives a view that has left
        // the screen.
        panel.setOnHide {
            slidingPanel = null
            notificationStylePresenter?.stop()
            notificationStylePresenter = null
        }

        slidingPanel = panel
    }

    override fun showExtendLineWindow() {
        slidingPanel?.hide()

        // Disposes any extend presenter still around before a new one replaces it.
        extendLinePresenter?.dispose()

        // With no line nothing opens, although any open panel was already hidden above.
        line?.let {
            val container = findViewById<ViewGroup>(android.R.id.content)
            val panel = SlidingPanel.show(R.layout.layout_extend_number, container,
                    SlidingPanel.Origin.BOTTOM, true)

            // This presenter is ended with dispose rather than stop, both here and in the hide
            // callback.
            extendLinePresenter = ExtendLinePresenter(it, app.paymentsProvider, app.linesProvider, app.analytics, app.syncRepository)
            extendLinePresenter?.let { it.start(ExtendLineViewImpl(panel, panel.view, this)) }
            panel.setOnHide {
                slidingPanel = null
                extendLinePresenter?.dispose()
                extendLinePresenter = null
            }

            slidingPanel = panel
        }
    }

    /**
     * animate false sets the open duration to 0L; otherwise DEFAULT_ANIM_TIME is used.
     */
    private fun showLineColorWindow(animate: Boolean = true) {
        slidingPanel?.hide()

        val container = findViewById<ViewGroup>(android.R.id.content)
        val panel = SlidingPanel.show(R.layout.layout_colors,
                container, SlidingPanel.Origin.BOTTOM, true,
                openAnimationDuration = if (animate) DEFAULT_ANIM_TIME else 0L)

        colorsPresenter = ColorsPresenter(app.linesProvider)
        colorsPresenter?.let {
            it.start(ColorsViewImpl(this, panel, panel.view, it))
        }

        panel.setOnHide {
            slidingPanel = null
            colorsPresenter?.stop()
            colorsPresenter = null
        }

        slidingPanel = panel
    }

    /**
     * A non-null line fills every section; null hides the content and blanks the header texts in
     * the run branch.
     */
    override fun setLine(line: Line?, resubscribeAvailable: Boolean) {
        this.line = line
        line?.let { line ->
            findViewById<TextView>(R.id.settings_line_name).text = line.description
            findViewById<TextView>(R.id.settings_text_line_color).text = line.color?.replace("_", " ")
            findViewById<TextView>(R.id.settings_line_number).text = line.friendly_name

            findViewById<TextView>(R.id.settings_textview_number).text = line.friendly_name
            findViewById<LinearLayout>(R.id.settings_content).setVisible()

            // A null color is passed as an empty string; the label then shows the theme title with
            // underscores turned into spaces, so a title "A_B" reads "A B".
            val theme = AppTheme.fromColor(line.color ?: "")
            findViewById<TextView>(R.id.settings_text_line_color).text = theme.title.replace("_", " ")
            // SRC_IN keeps the background drawable's shape and replaces its color with the theme
            // color.
            findViewById<TextView>(R.id.settings_text_line_color).background.setColorFilter(ResourcesCompat.getColor(resources, theme.color, null), PorterDuff.Mode.SRC_IN)

            findViewById<TextView>(R.id.settings_textview_name).text = line.description
            // Shown only when the description is non-null and not blank; a null description makes
            // the comparison false and the row is hidden.
            if (line.description?.isBlank() == false) {
                findViewById<TextView>(R.id.settings_textview_name).setVisible()
            } else {
                findViewById<TextView>(R.id.settings_textview_name).setGone()
            }

            Log.i("DEBUG", "SET LINE, IS SUB = ${line.plan?.subscription}, PLAN STATUS = ${line.plan?.status}, RESUB AVAILABLE: $resubscribeAvailable, EXP DATE: ${line.plan?.expiration_date}")
            // Three cases: a subscription in GRACE with resubscribe available shows only the
            // resubscribe button; a non-subscription with an expiration date shows the time left;
            // anything else shows manage subscription. For example, a GRACE subscription without
            // resubscribe available fails the first two tests and lands in the last branch at full
            // opacity.
            val expDate = line.plan?.expiration_date
            if ((line.plan?.subscription == true && line.plan?.status == PlanStatus.GRACE) && resubscribeAvailable) {
                findViewById<RelativeLayout>(R.id.settings_button_manage_subscription).setGone()
                findViewById<RelativeLayout>(R.id.settings_button_resubscribe).setVisible()
                findViewById<LinearLayout>(R.id.settings_layout_extend_number).setGone()
            } else if (expDate != null && line.plan?.subscription != true) {
                findViewById<RelativeLayout>(R.id.settings_button_resubscribe).setGone()
                findViewById<LinearLayout>(R.id.settings_layout_extend_number).setVisible()
                findViewById<TextView>(R.id.settings_line_time_left).text = expDate.formatRemainingTime(this)
                findViewById<RelativeLayout>(R.id.settings_button_manage_subscription).setGone()
            } else {
                findViewById<RelativeLayout>(R.id.settings_button_resubscribe).setGone()
                findViewById<LinearLayout>(R.id.settings_layout_extend_number).setGone()
                findViewById<RelativeLayout>(R.id.settings_button_manage_subscription).setVisible()
                // Non-subscription lines reach here only without an expiration date and see the
                // button dimmed to 0.3.
                if (line.plan?.subscription == true) findViewById<RelativeLayout>(R.id.settings_button_manage_subscription).alpha = 1f
                else findViewById<RelativeLayout>(R.id.settings_button_manage_subscription).alpha = 0.3f
            }

            // NONE and PRIVATE have their own labels; every other value, null included, shows the
            // normal label.
            findViewById<TextView>(R.id.settings_text_notification_style).text = when (line.notificationType) {
                NotificationType.NONE -> getString(R.string.settings_notification_style_none)
                NotificationType.PRIVATE -> getString(R.string.settings_notification_style_private)
                else -> getString(R.string.settings_notification_style_normal)
            }

            findViewById<ImageView>(R.id.settings_button_delete).setVisible()

            // Any non-null greeting URL counts as a custom greeting.
            if (line.greetingUrl != null) {
                findViewById<TextView>(R.id.settings_textview_voicemail).text = getString(R.string.settings_greetings_custom)
            } else {
                findViewById<TextView>(R.id.settings_textview_voicemail).text = getString(R.string.settings_greetings_default)
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.settings_content).setGone()
            findViewById<TextView>(R.id.settings_line_name).text = ""
            findViewById<TextView>(R.id.settings_line_number).text = ""
        }
    }

    /**
     * Affects only the resubscribe button; when disabled it is also dimmed to 0.3 so the state is
     * visible.
     */
    override fun setPayingOptionsEnabled(enabled: Boolean) {
        findViewById<RelativeLayout>(R.id.settings_button_resubscribe).isEnabled = enabled
        findViewById<RelativeLayout>(R.id.settings_button_resubscribe).alpha = if (enabled) 1f else 0.3f
    }

    /**
     * Back closes an open panel first; only with no panel does it leave the screen.
     */
    override fun onBackPressed() {
        if(slidingPanel != null) {
            slidingPanel?.hide()

        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * At most one button is checked; a null option leaves all three unchecked.
     */
    override fun showCallForwarding(option: CallForwardingOption?) {
        findViewById<RadioButton>(R.id.settings_radio_forwarding_normal).isChecked = option == CallForwardingOption.NORMAL
        findViewById<RadioButton>(R.id.settings_radio_forwarding_voicemail).isChecked = option == CallForwardingOption.VOICEMAIL
        findViewById<AppCompatRadioButton>(R.id.settings_radio_forwarding_disable).isChecked = option == CallForwardingOption.DISABLE
    }

    /**
     * Rebuilds the list from scratch each call, so repeated calls do not duplicate rows.
     */
    override fun showForwardingNumbers(numbers: MutableList<ForwardingNumber>, selected: ForwardingNumber?) {
        findViewById<LinearLayout>(R.id.settings_forwarding_numbers).removeAllViews()
        // Inflated with attachToRoot false so the row gets the container's layout params but is
        // added explicitly below.
        numbers.forEach { number ->
            val view = layoutInflater.inflate(R.layout.item_forwarding_number,
                    findViewById<LinearLayout>(R.id.settings_forwarding_numbers),
                    false)
            // The tag carries the number for selectForwardingNumber and the context menu.
            view.tag = number

            view.findViewById<TextView>(R.id.forwarding_number_description).text = getString(R.string.settings_forwarding_number_name,
                    number.description)

            view.findViewById<TextView>(R.id.forwarding_number_number).text = number.friendlyName
            // Matched by id; a null selection leaves every row unchecked.
            view.findViewById<RadioButton>(R.id.forwarding_number_radio).isChecked = selected?.id == number.id
            view.findViewById<RadioButton>(R.id.forwarding_number_radio).setOnClickListener { presenter.onCallForwardingNumberClick(number.id) }
            view.setOnClickListener { presenter.onCallForwardingNumberClick(number.id) }
            findViewById<LinearLayout>(R.id.settings_forwarding_numbers).addView(view)
            // Lets a long press on the row open the delete context menu.
            registerForContextMenu(view)
        }
    }

    /**
     * Updates checks in place without rebuilding; the cast expects every child to be a row added
     * by showForwardingNumbers.
     */
    override fun selectForwardingNumber(selectedId: Long?) {
        (0 until findViewById<LinearLayout>(R.id.settings_forwarding_numbers).childCount).forEach {
            val child = findViewById<LinearLayout>(R.id.settings_forwarding_numbers).getChildAt(it)
            val number = child.tag as ForwardingNumber
            // A null id unchecks every row.
            child.findViewById<RadioButton>(R.id.forwarding_number_radio).isChecked = selectedId != null && (number.id == selectedId)
        }
    }

    override fun showChangeForwardingError() {
        showSnackbar(R.string.settings_forwarding_change_error)
    }

    override fun showRenameError() {
        showSnackbar(R.string.settings_rename_error)
    }

    /**
     * Only forwarding-number rows get a menu; other views registered for context menus get none.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (v.tag is ForwardingNumber) {
            this.contextNumber = v.tag as ForwardingNumber

            menuInflater.inflate(R.menu.context_delete, menu)
        }
    }

    /**
     * Returns true for every item, marking the selection as handled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> contextNumber?.let {
                presenter.onForwardingNumberDeleteClick(it)
            }
        }
        return true
    }

    override fun showPurchaseError() {
        showSnackbar(R.string.purchase_error)
    }

    /**
     * Prefilled with the current description, or empty when it is null.
     */
    private fun showRenameDialog(line: Line) {
        slidingPanel?.hide()

        val container = findViewById<ViewGroup>(android.R.id.content)
        val panel = SlidingPanel.show(R.layout.layout_rename_line, container,
                SlidingPanel.Origin.BOTTOM, true)

        panel.view.findViewById<EditText>(R.id.rename_line_edit_name).setText(line.description ?: "")

        // Done and the keyboard action both rename, hide the keyboard and close the panel.
        panel.view.findViewById<Button>(R.id.rename_line_button_done).setOnClickListener {
            presenter.renameLine(line, panel.view.findViewById<EditText>(R.id.rename_line_edit_name).text.toString())
            panel.view.findViewById<EditText>(R.id.rename_line_edit_name).hideKeyboard()

            panel.hide()
        }

        // Any editor action triggers the rename, and returning true consumes it.
        panel.view.findViewById<EditText>(R.id.rename_line_edit_name).setOnEditorActionListener { _, _, _ ->
            presenter.renameLine(line, panel.view.findViewById<EditText>(R.id.rename_line_edit_name).text.toString())
            panel.view.findViewById<EditText>(R.id.rename_line_edit_name).hideKeyboard()

            panel.hide()
            true
        }

        // No sub-presenter exists for renaming, so hiding only clears the tracked panel.
        panel.setOnHide {
            slidingPanel = null
        }

        slidingPanel = panel
    }

    /**
     * A null expiration date selects the subscription wording, otherwise the prepaid wording; the
     * line is deleted only from the positive button.
     */
    private fun showDeleteDialog(line: Line) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_delete_line_dialog_title))
                .setMessage(if (line.expiration_date == null)
                    R.string.settings_delete_line_subscription_dialog_text
                else
                    R.string.settings_delete_line_prepaid_dialog_text)
                .setPositiveButton(R.string.delete) {
                    _, _ ->
                    presenter.deleteLine(line)
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .show()
    }

    /**
     * Greetings are tied to the line's id, and each opening builds a new presenter with a new
     * recorder and player.
     */
    private fun showGreetingsWindow() {
        slidingPanel?.hide()
        line?.let { line ->
            val container = findViewById<ViewGroup>(android.R.id.content)
            val panel = SlidingPanel.show(R.layout.layout_greetings, container,
                    SlidingPanel.Origin.BOTTOM, true)

            greetingsPresenter = GreetingsPresenter(line.id, AudioRecorder(), AudioPlayer(), app.voicemailsProvider,
                    app.linesProvider, app.environment, app.downloadRepository,
                    app.permissions, app.userPrefsRepository)

            greetingsPresenter?.let {
                it.start(GreetingsViewImpl(this, panel, panel.view, it))
            }

            panel.setOnHide {
                slidingPanel = null
                greetingsPresenter?.stop()
                greetingsPresenter = null
            }

            slidingPanel = panel
        }
    }

    companion object {
        /**
         * Intent extra key read in onCreate; true opens the color panel at start without
         * animation.
         */
        const val START_WITH_COLORS_SLIDER = "START_WITH_COLORS_SLIDER"
    }
}
