/*
 * Declares what the onboarding presenter drives: showing a page (animated by default), showing the
 * line, reading the typed name, and showing rename errors and the chosen notification type.
 */
package com.getkeepsafe.unlisted.home.onboarding

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType

interface OnboardingView : BaseView {

    fun showPage(page: Int, animate: Boolean = true)

    fun setLine(line: Line)

    fun getLineName(): String

    fun showRenameError()

    fun showNotificationType(notificationType: NotificationType)
}
