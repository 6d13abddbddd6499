/*
 * Binds a ChatMessageOutgoing to a list row. Image messages show the picture and hide the text
 * view, and other messages show the body and hide the image. It then attaches click, link and
 * custom-menu listeners that all hold this renderer. Last, it registers the row, item and image
 * view with the activity's menu.
 */
package com.getkeepsafe.unlisted.chat

import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.getkeepsafe.unlisted.util.BetterLinkMovementMethod
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R

class OutgoingMessageRenderer(private val chatActivity: ChatActivity) : (Any, View, Int) -> Unit {
  internal val activity: ChatActivity get() = chatActivity

  override fun invoke(item: Any, itemView: View, position: Int) {
    // Throws ClassCastException for any other item type, so the caller must route only outgoing
    // messages here.
    val outgoing = item as ChatMessageOutgoing

    if (outgoing.hasImage) {
      // Uses the cached bitmap when getFromUrl returns one; otherwise chatActivity.loadImage takes
      // the URL and the target view.
      val bitmap = chatActivity.app.bitmapCache.getFromUrl(outgoing.message.mediaUrl!!)
      if (bitmap != null) {
        itemView.findViewById<ImageView>(R.id.chat_outgoing_image).setImageBitmap(bitmap)
      } else {
        chatActivity.loadImage(outgoing.message.mediaUrl!!, itemView.findViewById<ImageView>(R.id.chat_outgoing_image))
      }
      itemView.findViewById<ImageView>(R.id.chat_outgoing_image).setVisible()
      itemView.findViewById<TextView>(R.id.chat_outgoing_text_message).setGone()
    } else {
      itemView.findViewById<TextView>(R.id.chat_outgoing_text_message).text = outgoing.message.messageBody
      itemView.findViewById<ImageView>(R.id.chat_outgoing_image).setGone()
      itemView.findViewById<TextView>(R.id.chat_outgoing_text_message).setVisible()
    }
    itemView.setOnClickListener(OutgoingImageClickListener(outgoing, this))

    BetterLinkMovementMethod.linkify(Linkify.ALL,
        itemView.findViewById<TextView>(R.id.chat_outgoing_text_message)).
        setOnLinkClickListener(OutgoingLinkClickListener(this)).
        setOnCustomMenuListener(OutgoingMenuListener(outgoing, this))
    chatActivity.registerMenu(itemView, outgoing, itemView.findViewById<ImageView>(R.id.chat_outgoing_image))
  }
}
