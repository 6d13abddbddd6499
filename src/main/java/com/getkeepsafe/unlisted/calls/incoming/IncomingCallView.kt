/*
 * The display contract the presenter calls to fill the screen with the caller's line and the
 * contact.
 */
package com.getkeepsafe.unlisted.calls.incoming

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface IncomingCallView : BaseView {
    fun showLine(line: Line)

    fun showContact(contact: String, avatar: Image?)
}
