/*
 * A sliding panel that shows the selected line's set-up pages in a ViewFlipper.
 * OnboardingPresenter decides which page is current and calls showPage; the panel forwards
 * previous/next, colour swatch and notification radio clicks to it. setLine fills every page from
 * the line. The typed name is not pushed to the presenter; the presenter reads it through
 * getLineName when it needs it. Which swatch is selected is kept only in the swatch views.
 */
package com.getkeepsafe.unlisted.home.onboarding

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import com.getkeepsafe.unlisted.base.BaseSlidingPanel
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.util.setInvisible
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R

/**
 * Walks the selected line through its set-up pages: start, name, colour and notifications.
 * step is the page to open on; MainActivity passes the colour page when it reopens the panel after
 * a colour change restarted it.
 */
class OnboardingSlidingPanel(
        private val step: Int = OnboardingPresenter.PAGE_START
) : BaseSlidingPanel(), OnboardingView {

    override val layoutRes = R.layout.layout_onboarding_number

    /**
     * Built in onCreate with the step given to the panel, so the opening page is the presenter's
     * choice.
     */
    private lateinit var presenter: OnboardingPresenter

    /**
     * Every swatch of the colour page; each tag is the colour name AppTheme.fromColor knows.
     */
    private val swatches: List<ImageView>
        get() = (view.findViewById<ViewGroup>(R.id.onboarding_number_colors)).let { colors ->
            (0 until colors.childCount).map { colors.getChildAt(it) }
                    .filterIsInstance<ViewGroup>()
                    .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
                    .filterIsInstance<ImageView>()
        }

    override fun onCreate() {
        presenter = OnboardingPresenter(step, activity.app.linesProvider)
        registerPresenter(presenter, this)

        view.findViewById<Button>(R.id.onboarding_number_button_prev).setOnClickListener {
            presenter.onPrevClick()
        }
        view.findViewById<Button>(R.id.onboarding_number_button_next).setOnClickListener {
            presenter.onNextClick()
        }

        // Clicks are wired only to the swatches the layout holds when the panel is created.
        swatches.forEach { swatch ->
            swatch.setOnClickListener {
                // Clearing all swatches and then marking the tapped one leaves exactly one
                // selected. The tag must be a String, or the cast throws.
                swatches.forEach { it.isSelected = false }
                it.isSelected = true
                presenter.onColorSelected(it.tag as String)
            }
        }

        view.findViewById<RadioButton>(R.id.onboarding_number_radio_normal).setOnClickListener {
            presenter.onNotificationTypeSelected(NotificationType.NORMAL)
        }
        view.findViewById<RadioButton>(R.id.onboarding_number_radio_private).setOnClickListener {
            presenter.onNotificationTypeSelected(NotificationType.PRIVATE)
        }
        view.findViewById<RadioButton>(R.id.onboarding_number_radio_none).setOnClickListener {
            presenter.onNotificationTypeSelected(NotificationType.NONE)
        }
    }

    override fun showPage(page: Int, animate: Boolean) {
        val flipper = view.findViewById<ViewFlipper>(R.id.onboarding_number_flipper)
        // With animate off, the animations are cleared so the flip to the page happens at once.
        if (animate) {
            flipper.setInAnimation(activity, android.R.anim.fade_in)
            flipper.setOutAnimation(activity, android.R.anim.fade_out)
        } else {
            flipper.inAnimation = null
            flipper.outAnimation = null
        }
        // The page number is used as the child index, so the presenter's page constants must
        // follow the order of the flipper's children.
        flipper.displayedChild = page

        // No way back from the first page; the last page's next button finishes.
        view.findViewById<Button>(R.id.onboarding_number_button_prev).run {
            if (page == OnboardingPresenter.PAGE_START) setInvisible() else setVisible()
        }
        // The last page's next button reads "done"; every other page shows the usual next label.
        view.findViewById<Button>(R.id.onboarding_number_button_next).setText(
                if (page == OnboardingPresenter.PAGE_NOTIFICATIONS) R.string.done else R.string.onboarding_number_next)
    }

    override fun setLine(line: Line) {
        // Shows the friendly name when there is one, otherwise the raw number.
        view.findViewById<TextView>(R.id.onboarding_number_text_number).text = line.friendly_name ?: line.phone_number
        view.findViewById<EditText>(R.id.onboarding_number_edit_name).setText(line.description ?: "")
        // A swatch is selected only when its tag equals the line's colour, so a null or unknown
        // colour leaves none selected.
        swatches.forEach { it.isSelected = it.tag == line.color }
        showNotificationType(line.notificationType)
    }

    /**
     * Reads whatever is in the field at call time, edited or not.
     */
    override fun getLineName(): String =
            view.findViewById<EditText>(R.id.onboarding_number_edit_name).text.toString()

    override fun showRenameError() {
        activity.showSnackbar(R.string.settings_rename_error)
    }

    override fun showNotificationType(notificationType: NotificationType) {
        // Each of the three buttons is set explicitly, so exactly one is checked for any of the
        // three types.
        view.findViewById<RadioButton>(R.id.onboarding_number_radio_normal).isChecked =
                notificationType == NotificationType.NORMAL
        view.findViewById<RadioButton>(R.id.onboarding_number_radio_private).isChecked =
                notificationType == NotificationType.PRIVATE
        view.findViewById<RadioButton>(R.id.onboarding_number_radio_none).isChecked =
                notificationType == NotificationType.NONE
    }
}
