/*
 * Lists the callbacks that the settings presenter uses to render a line, its forwarding choices
 * and its payment state, and to report errors.
 */
package com.getkeepsafe.unlisted.settings

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.user.model.CallForwardingOption

interface SettingsView : BaseView {
  fun setLine(line: Line?, resubscribeAvailable: Boolean)
  fun showNotificationTypeWindow(line: Line)
  fun showLineColorWindow()
  fun showExtendLineWindow()
  fun openUri(uriString: String)

  fun showRenameError()
  fun showChangeForwardingError()

  fun showPurchaseError()

  fun setPayingOptionsEnabled(enabled: Boolean)

  fun showCallForwarding(option: CallForwardingOption?)
  fun showForwardingNumbers(numbers: MutableList<ForwardingNumber>, selected: ForwardingNumber?)
  /**
   * Null clears the highlighted number. The presenter passes null whenever an option that is not a
   * number is picked.
   */
  fun selectForwardingNumber(selectedId: Long?)
}
