/*
 * Display contract for the notification style panel: mark the chosen type and report a failed
 * save.
 */
package com.getkeepsafe.unlisted.settings.notifications

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType

interface NotificationStyleView : BaseView {
  fun showNotificationType(notificationType: NotificationType)

  fun showUpdateError()
}
