package com.getkeepsafe.unlisted.chat

import android.view.View

/**
 * Listens for click events on outgoing messages' images.
 *
 * @see [OutgoingLinkClickListener]
 */
class OutgoingImageClickListener(
        private val item: ChatMessageOutgoing,
        private val binder: OutgoingMessageRenderer
) : View.OnClickListener {
    /**
     * Taps on text-only messages do nothing.
     */
    override fun onClick(v: View?) {
        if (item.hasImage) {
            binder.activity.presenter.onImageClick(item.message.mediaUrl!!)
        }
    }
}
