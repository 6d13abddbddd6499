/*
 * Declares the two callbacks the presenter uses to fill the call details screen.
 */
package com.getkeepsafe.unlisted.calls.details

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.contacts.model.Contact

interface CallDetailsView : BaseView {
    fun showDetails(call: Call)
    fun showContact(contact: Contact?)
}
