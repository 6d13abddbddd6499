/*
 * Forwards a menu request from outgoing message text to the activity, passing the message along
 * with the x and y offsets given by the caller.
 */
package com.getkeepsafe.unlisted.chat

import android.widget.TextView
import com.getkeepsafe.unlisted.util.BetterLinkMovementMethod

/**
 * Shows the context menu for an outgoing message.
 */
class OutgoingMenuListener(
        private val item: ChatMessageOutgoing,
        private val binder: OutgoingMessageRenderer
) : BetterLinkMovementMethod.OnCustomMenuListener {
    override fun onShowMenu(textView: TextView, xOffset: Float, yOffset: Float) {
        binder.activity.showMenu(textView, item, xOffset, yOffset)
    }

}
