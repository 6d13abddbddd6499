package com.getkeepsafe.unlisted.settings.forwarding

import com.getkeepsafe.unlisted.base.BaseView

interface AddForwardingNumberView : BaseView {
    /**
     * The save button is disabled while the number is being added.
     */
    fun setSaving(saving: Boolean)

    /**
     * Called after the save button has been re-enabled.
     */
    fun showAddError()
}
