/*
 * Declares the calls ChooseNumberPresenter makes on its screen: keyboard mode, search box, line,
 * contact rows and the number dialog.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface ChooseNumberView : BaseView {
    fun switchKeyboardToDial()
    fun switchKeyboardToText()
    fun clearSearchText()
    fun showLine(line: Line)
    /**
     * Receives headers, contacts and number rows already in display order.
     */
    fun showContacts(contacts: List<ContactListItem>)
    fun showNoContacts()
    fun openNumberSelectDialog(numbers: List<PhoneNumber>)
    fun hideKeyboard()
    fun setClearButtonVisible(visible: Boolean)
}
