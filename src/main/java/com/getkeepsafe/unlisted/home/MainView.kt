/*
 * Declares what a presenter can drive on the home screen: the list of lines and the selected line,
 * credits and whether a line credit can be used now, purchase progress and result, onboarding,
 * empty state and the drawer. The view also supplies its own themeColor.
 */
package com.getkeepsafe.unlisted.home

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.LineViewModel
import com.getkeepsafe.unlisted.domain.lines.model.PurchaseResult
import com.getkeepsafe.unlisted.domain.user.model.Credits
import java.util.Date

interface MainView : BaseView {

    fun setLines(lines: List<LineViewModel>)

    fun setSelectedLine(line: LineViewModel)

    fun showNumberOnboarding()

    fun setCreditsVisible(visible: Boolean)

    fun setCredits(credits: Credits)

    fun setLineCreditAvailable(available: Boolean, nearestOpeningAt: Date?)

    val themeColor: String

    fun showEmptyState()

    fun showAddCreditsWindow()

    fun setPurchaseProgress()

    fun setPurchaseResult(result: PurchaseResult)

    fun enableDeveloperOptions()

    /**
     * onboarding defaults to false, so a call that omits it switches lines without onboarding.
     */
    fun switchLine(line: Line, onboarding: Boolean = false)

    fun closeDrawer()
}
