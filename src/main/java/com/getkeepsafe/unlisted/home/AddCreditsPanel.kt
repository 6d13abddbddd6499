/*
 * Shows a sliding panel at the bottom for adding credits to a line and attaches a new
 * AddCreditsPresenter to it each time. The panel and its presenter are held together and cleared
 * together. show closes any open panel and disposes the old presenter first. The panel's onHide
 * callback then drops both references. hide closes the panel and reports whether one was open.
 */
package com.getkeepsafe.unlisted.home

import android.view.ViewGroup
import android.widget.LinearLayout
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.setGone
import com.unlistedmobile.unlisted.R

class AddCreditsPanel(
        private val line: Line,
        private val syncRepository: SyncRepository,
        private val paymentsProvider: PaymentsProvider,
        private val userProvider: UserProvider
) {

    private var slidingPanel: SlidingPanel? = null
    private var presenter: AddCreditsPresenter? = null

    fun show(parent: ViewGroup, activity: BaseActivity, mode: Mode = Mode.BOTH) {
        // Closing the previous panel and presenter first keeps at most one of each alive.
        slidingPanel?.hide()
        presenter?.dispose()

        val panel = SlidingPanel.show(
                R.layout.layout_add_credits,
                parent,
                SlidingPanel.Origin.BOTTOM,
                overlay = true
        )

        // MINUTES hides the texts section and TEXTS hides the minutes section; BOTH leaves both
        // visible.
        when (mode) {
            Mode.MINUTES -> panel.view.findViewById<LinearLayout>(R.id.add_credits_layout_texts)!!.setGone()
            Mode.TEXTS -> panel.view.findViewById<LinearLayout>(R.id.add_credits_layout_minutes)!!.setGone()
            else -> {}
        }

        presenter = AddCreditsPresenter(line, syncRepository, paymentsProvider, userProvider, activity.navigator)
        presenter?.start(AddCreditsViewImpl(this, panel.view, activity, presenter!!))
        // Clears both references when the panel hides, so a later show or hide starts from an
        // empty state.
        panel.onHide = {
            slidingPanel = null
            presenter?.dispose()
            presenter = null
        }
        slidingPanel = panel
    }

    /**
     * Returns true when an open panel was closed, and false when none was showing.
     */
    fun hide(): Boolean {
        if (slidingPanel != null) {
            slidingPanel?.hide()
            slidingPanel = null
            return true
        }
        return false
    }

    /**
     * Chooses which credit sections the panel shows.
     */
    enum class Mode {
        MINUTES, TEXTS, BOTH
    }
}
