/*
 * Binds a ChatMessageBeingSent to a list row. It picks the image or text layout by hasImage, then
 * shows the spinners or a status text according to the send status. Every bind sets a row click
 * that passes this item to the presenter, whatever its status.
 */
package com.getkeepsafe.unlisted.chat

import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R

class SendingMessageRenderer(private val chatActivity: ChatActivity) : (Any, View, Int) -> Unit {
  override fun invoke(item: Any, itemView: View, position: Int) {
    // Any other item type throws ClassCastException.
    val sending = item as ChatMessageBeingSent
    if (sending.hasImage) {
      itemView.findViewById<FrameLayout>(R.id.chat_sending_layout_image).setVisible()
      itemView.findViewById<LinearLayout>(R.id.chat_sending_layout_text).setGone()

      val image = itemView.findViewById<ImageView>(R.id.chat_sending_image)
      // The !! holds because hasImage has just checked mediaUrl for null; the URL is read through
      // getFromFile, not as a remote URL.
      image.setImageBitmap(chatActivity.app.bitmapCache.getFromFile(sending.message.mediaUrl!!))

      // Tints the image spinner's indeterminate drawable with R.color.white in SRC_IN mode, which
      // keeps the drawable's shape and replaces its colour.
      itemView.findViewById<ProgressBar>(R.id.chat_progress_sending_image).
          indeterminateDrawable.setColorFilter(ResourcesCompat.getColor(chatActivity.resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
    } else {
      itemView.findViewById<FrameLayout>(R.id.chat_sending_layout_image).setGone()
      itemView.findViewById<LinearLayout>(R.id.chat_sending_layout_text).setVisible()

      val textView = itemView.findViewById<TextView>(R.id.chat_sending_text_message)
      textView.text = sending.message.messageBody
    }
    // Each handled status sets both spinners and the status text, so the result doesn't depend on
    // how they were left before. Any other status leaves all three as they were.
    when (sending.message.status) {
      SendStatus.SENDING -> {
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending).setVisible()
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending_image).setVisible()
        itemView.findViewById<TextView>(R.id.chat_sending_text_status).setGone()
      }

      SendStatus.FAILED -> {
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending).setGone()
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending_image).setGone()
        itemView.findViewById<TextView>(R.id.chat_sending_text_status).setVisible()
        itemView.findViewById<TextView>(R.id.chat_sending_text_status).setText(R.string.chat_sending_failed)
      }

      SendStatus.NO_CREDITS -> {
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending).setGone()
        itemView.findViewById<ProgressBar>(R.id.chat_progress_sending_image).setGone()
        itemView.findViewById<TextView>(R.id.chat_sending_text_status).setVisible()
        itemView.findViewById<TextView>(R.id.chat_sending_text_status).setText(R.string.chat_sending_no_credits)
      }

      else -> {
      }
    }
    // A new listener replaces the row's earlier one on every bind and captures this sending item.
    itemView.setOnClickListener {
      chatActivity.presenter.onMessageToSendClick(sending)
    }
  }
}
