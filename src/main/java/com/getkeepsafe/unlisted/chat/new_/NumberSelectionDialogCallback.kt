/*
 * Receives the phone number a user picks in the selection dialog.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber

interface NumberSelectionDialogCallback {
    fun onPhoneNumberSelected(number: PhoneNumber)
}
