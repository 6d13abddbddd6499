/*
 * Binds the notification style panel layout to its presenter. Clicks on the three option rows send
 * the matching NotificationType to the presenter, and the done button asks it to close. The
 * presenter then calls back into showNotificationType, showUpdateError or close. The view keeps no
 * selection state of its own, because each showNotificationType call rewrites the selected flag on
 * every row and the checked flag on every radio button.
 */
package com.getkeepsafe.unlisted.settings.notifications

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton

import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.settings.SettingsActivity
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.unlistedmobile.unlisted.R

class NotificationStyleViewImpl(
    private val activity: SettingsActivity,
    private val slidingPanel: SlidingPanel,
    private val view: View,
    private val presenter: NotificationStylePresenter): NotificationStyleView {

  /**
   * Listeners are attached once, at construction, so the presenter must already exist. Each row
   * passes a fixed type rather than reading its radio button.
   */
  init {
    view.findViewById<LinearLayout>(R.id.notification_style_button_normal)
        .setOnClickListener {
          presenter.onNotificationTypeSelected(NotificationType.NORMAL)
        }

    view.findViewById<LinearLayout>(R.id.notification_style_button_private)
        .setOnClickListener {
          presenter.onNotificationTypeSelected(NotificationType.PRIVATE)
        }

    view.findViewById<LinearLayout>(R.id.notification_style_button_none)
        .setOnClickListener {
          presenter.onNotificationTypeSelected(NotificationType.NONE)
        }

    view.findViewById<Button>(R.id.notification_style_button_done)
        .setOnClickListener {
          presenter.onDoneClick()
        }
  }

  /**
   * Each row and its radio are set from the same identity check against one enum constant. For
   * PRIVATE, only the private row and radio are turned on, and the normal and none pairs are
   * cleared.
   */
  override fun showNotificationType(notificationType: NotificationType) {
    view.findViewById<LinearLayout>(R.id.notification_style_button_normal)
        .isSelected = notificationType === NotificationType.NORMAL
    view.findViewById<RadioButton>(R.id.notification_style_radio_normal)
        .isChecked = notificationType === NotificationType.NORMAL
    view.findViewById<LinearLayout>(R.id.notification_style_button_private)
        .isSelected = notificationType === NotificationType.PRIVATE
    view.findViewById<RadioButton>(R.id.notification_style_radio_private)
        .isChecked = notificationType === NotificationType.PRIVATE
    view.findViewById<LinearLayout>(R.id.notification_style_button_none)
        .isSelected = notificationType === NotificationType.NONE
    view.findViewById<RadioButton>(R.id.notification_style_radio_none)
        .isChecked = notificationType === NotificationType.NONE
  }

  override fun showUpdateError() {
    activity.showSnackbar(R.string.settings_notification_style_error)
  }

  /**
   * Closing hides the sliding panel and leaves the settings activity running.
   */
  override fun close() {
    slidingPanel.hide()
  }
}
