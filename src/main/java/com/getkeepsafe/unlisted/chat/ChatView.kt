/*
 * Declares what a chat presenter can tell its screen to do. This covers updating the message list,
 * input and send-panel state, showing the line and contact, attached-image loading, photo vault
 * prompts, credit display and the no-credit state, and reporting errors.
 */
package com.getkeepsafe.unlisted.chat

import android.graphics.Bitmap
import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface ChatView : BaseView {
    fun updateMessages(messages: List<ChatItem>)
    fun clearInputText()
    fun clearSelection()
    fun setSendButtonEnabled(enabled: Boolean)
    fun setSendPanelVisible(visible: Boolean)
    fun setMessageControlsEnabled(enabled: Boolean)
    fun showLine(line: Line)
    /**
     * The contact is nullable, so a phone number can be shown with no matching contact.
     */
    fun showContact(phoneNumber: String, contact: Contact?)
    fun showAttachedImageLoading()
    fun showAttachedImage(image: Bitmap)
    fun clearAttachedImage(image: AttachedImage, removedByUser: Boolean)
    fun setPhotoVaultAppAvailable(available: Boolean)
    fun showPhotoDownloadConfirm()
    fun showSaveToPhotoVaultConfirm()
    fun showUpdatePhotoVault()
    fun showGetPhotoVault()

    /**
     * Paired with clearNoCreditState to enter and leave the no-credit state.
     */
    fun setNoCreditState()
    fun clearNoCreditState()
    fun setCreditsVisible(visible: Boolean)
    fun showCredits(credits: Int)
    fun showAddCreditsWindow(line: Line)
    fun showNotEnoughCreditModal()

    fun showUnknownError()
}
