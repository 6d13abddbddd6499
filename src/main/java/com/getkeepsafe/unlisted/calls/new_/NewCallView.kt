/*
 * Lists the screen operations the new-call presenter drives, plus getPhoneNumber, which it reads
 * back when a call is placed.
 */
package com.getkeepsafe.unlisted.calls.new_

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface NewCallView : BaseView {
    fun setLine(line: Line)
    fun setPhoneNumber(phoneNumber: String)
    fun setContact(contactName: String?)
    fun setMinutesLeftVisible(visible: Boolean)
    fun setMinutesLeft(minutesLeft: Int)
    /**
     * A null return makes onCallClick stop without showing any message.
     */
    fun getPhoneNumber(): String?
    fun showUnsupportedNumberMessage()
    fun showNoCreditsError(line: Line)
    fun showAddCreditsWindow(line: Line)
}
