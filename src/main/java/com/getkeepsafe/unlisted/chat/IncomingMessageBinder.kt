/*
 * Binds an incoming chat message to its row view. Image messages show the image and hide the text,
 * and other messages show the body text. It then makes row clicks open images, linkifies the text
 * so supported tel: links start a new call, and registers the context menu with the activity.
 */
package com.getkeepsafe.unlisted.chat

import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.getkeepsafe.unlisted.domain.navigation.NewCallTarget
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.BetterLinkMovementMethod
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R

class IncomingMessageBinder(private val activity: ChatActivity) : (ChatMessageIncoming, View, Int) -> Unit {
    override fun invoke(message: ChatMessageIncoming, view: View, position: Int) {
        // Each branch sets the visibility of both views, so exactly one of image and text is
        // visible after binding.
        if (message.hasImage) {
            activity.loadImage(message.message.mediaUrl!!, view.findViewById<ImageView>(R.id.chat_incoming_image))

            view.findViewById<ImageView>(R.id.chat_incoming_image).setVisible()
            view.findViewById<TextView>(R.id.chat_incoming_text_message).setGone()
        } else {
            view.findViewById<TextView>(R.id.chat_incoming_text_message).text = message.message.messageBody
            view.findViewById<ImageView>(R.id.chat_incoming_image).setGone()

            view.findViewById<TextView>(R.id.chat_incoming_text_message).setVisible()
        }
        // The listener is set for every message but acts only for images, so clicks on text rows
        // do nothing.
        view.setOnClickListener {
            if (message.hasImage) {
                activity.presenter.onImageClick(message.message.mediaUrl!!)
            }
        }

        BetterLinkMovementMethod.linkify(Linkify.ALL, view.findViewById<TextView>(R.id.chat_incoming_text_message))
                .setOnLinkClickListener { textView, text: String ->
                    if (text.startsWith("tel:") && PhoneNumberUtil.isSupportedPhoneNumber(text.substring(4))) {
                        activity.navigator.navigateTo(NewCallTarget(text.substring(4)))
                        return@setOnLinkClickListener true
                    } else {
                        return@setOnLinkClickListener false
                    }
                }
                .setOnCustomMenuListener { textView, xOffset, yOffset ->
                    activity.showMenu(textView, message, xOffset, yOffset) }

        activity.registerMenu(view, message, view.findViewById<ImageView>(R.id.chat_incoming_image))
    }
}
