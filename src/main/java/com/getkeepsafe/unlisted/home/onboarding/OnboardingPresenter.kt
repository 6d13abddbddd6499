/*
 * Walks the selected line through four onboarding pages: start, name, color and notifications.
 * currentPage is the index of the page shown. Choices on the color and notification pages are
 * saved through LinesProvider in the background as they are made. A new name is saved when leaving
 * the name page. line is lateinit and is set only when getSelectedLine emits a value, so onStart
 * must run before that point. Moving past the last page requests a welcome message and closes the
 * view.
 */
package com.getkeepsafe.unlisted.home.onboarding

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

class OnboardingPresenter(
        startPage: Int,
        private val linesProvider: LinesProvider
) : Presenter<OnboardingView>() {

    companion object {
        const val PAGE_START = 0
        const val PAGE_NAME = 1
        const val PAGE_COLOR = 2
        const val PAGE_NOTIFICATIONS = 3
        private const val PAGES = 4
    }

    private lateinit var line: Line
    /**
     * Taken from the constructor, so the flow can open on any page.
     */
    private var currentPage = startPage

    override fun onStart() {
        view?.showPage(currentPage, false)
        subscribeInBackground(linesProvider.getSelectedLine()) {
            // With no selected line the view closes, and the function returns before line is
            // assigned.
            line = it.value ?: run {
                view?.close()
                return@subscribeInBackground
            }

            view?.setLine(line)
        }
    }

    fun onPrevClick() {
        if (currentPage > PAGE_START) {
            currentPage--
            view?.showPage(currentPage)
        }
    }

    fun onNextClick() {
        when (currentPage) {
            PAGE_NAME -> onRenameNextClick()
            PAGE_COLOR -> onColorNextClick()
            PAGE_NOTIFICATIONS -> onNotificationNextClick()
            else -> { }
        }

        // For example, leaving PAGE_NOTIFICATIONS (3) makes currentPage 4, which equals PAGES, so
        // the flow finishes.
        currentPage++
        if (currentPage >= PAGES) {
            subscribeInBackground(linesProvider.requestWelcomeMessage(line))
            view?.close()
        } else {
            view?.showPage(currentPage)
        }
    }

    fun onColorSelected(color: String) {
        subscribeInBackground(linesProvider.setLineColor(line, color)) {
        }
    }

    fun onNotificationTypeSelected(notificationType: NotificationType) {
        view?.showNotificationType(notificationType = notificationType)
        subscribeInBackground(linesProvider.setNotificationType(line, notificationType),
                {/* Do Nothing */}, {/* Do Nothing */})
    }

    private fun onRenameNextClick() {
        val text = view?.getLineName().orEmpty()
        // A blank name is not saved, but onNextClick still moves to the next page.
        if (text.isBlank()) {
            return
        }

        // The save runs only when the name differs. Its error callback fires after the page has
        // already advanced.
        if (text != line.description) {
            disposables.add(subscribeInBackground(
                    linesProvider.updateLine(line, text, line.enabled, line.send_calls_to_vm, line.forwarding_line_id),
                    {},
                    { view?.showRenameError() }))
        }
    }

    private fun onColorNextClick() {
    }

    private fun onNotificationNextClick() {
    }
}
