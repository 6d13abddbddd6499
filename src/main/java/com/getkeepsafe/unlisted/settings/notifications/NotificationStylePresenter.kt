/*
 * Drives the notification style panel for one line. On start it shows the line's stored type. A
 * selection updates the view at once and saves the choice through the lines provider in the
 * background, telling the view only about failures.
 */
package com.getkeepsafe.unlisted.settings.notifications

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

class NotificationStylePresenter(private val line: Line,
                                 private val linesProvider: LinesProvider) : Presenter<NotificationStyleView>() {
  override fun onStart() {
    view?.showNotificationType(line.notificationType)
  }

  fun onDoneClick() {
    view?.close()
  }

  fun onNotificationTypeSelected(notificationType: NotificationType) {
    // The view is updated before the save finishes, so a failed save leaves the new type shown and
    // only adds an error message.
    view?.showNotificationType(notificationType)
    subscribeInBackground(linesProvider.setNotificationType(line, notificationType), {
      // No-op
    }, {
      view?.showUpdateError()
    })
  }
}
