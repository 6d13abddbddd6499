/*
 * Contract the email presenter uses to show the primary address and the others.
 */
package com.getkeepsafe.unlisted.hub

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.email.model.Email

interface EmailView : BaseView {
    fun setData(primary: Email?, other: List<Email>)
}
