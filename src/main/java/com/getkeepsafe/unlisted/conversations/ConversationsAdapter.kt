/*
 * Feeds a RecyclerView of conversation rows and tracks a multi-select mode. swap replaces the
 * whole list. onBindViewHolder fills each row with the contact name or formatted number, the last
 * message and a relative time, and shows a check icon in place of the avatar for selected rows. A
 * long press turns selection mode on and adds that row; afterwards plain taps toggle rows instead
 * of opening them, and each change is reported through rowInterface. clearSelection leaves the
 * mode and redraws all rows.
 */
package com.getkeepsafe.unlisted.conversations

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.domain.messages.model.Conversation
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.formatRelativeTime
import com.getkeepsafe.unlisted.util.inflate
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.visibleIf
import com.unlistedmobile.unlisted.R
import de.hdodenhof.circleimageview.CircleImageView

class ConversationsAdapter(private val rowInterface: ConversationsRowInterface?,
                           private val context: Context)
    : RecyclerView.Adapter<ConversationsAdapter.ViewHolder>() {
    /**
     * Backing list in display order; RecyclerView positions index into it directly.
     */
    private val conversations: MutableList<Conversation> = mutableListOf()

    /**
     * Selected conversations, matched by equals; swap does not clear it, so a selection persists
     * across refreshes when an equal item is present.
     */
    private val selection: MutableList<Conversation> = mutableListOf()
    /**
     * Set only by a long press and reset only by clearSelection; decides whether a tap toggles or
     * opens.
     */
    private var selectionMode = false

    fun swap(items: List<Conversation>) {
        conversations.clear()
        conversations.addAll(items)

        // Whole-list refresh, since no diff is computed between old and new items.
        notifyDataSetChanged()
    }

    override fun getItemCount() = conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_communication))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = conversations[position]

        val view = holder.view
        // This adapter never shows these views, so each bind hides them whatever state the
        // recycled row had.
        view.findViewById<ImageView>(R.id.communication_image_action).setGone()
        view.findViewById<ImageView>(R.id.communication_image_status).setGone()
        view.findViewById<TextView>(R.id.communication_text_time_separator).setGone()

        view.findViewById<ImageView>(R.id.communication_new_indicator).visibleIf(!conversation.read)
        // Falls back to the formatted raw number when there is no contact or the contact has no
        // name.
        view.findViewById<TextView>(R.id.communication_text_primary).text =
            conversation.contact?.name
                ?: PhoneNumberUtil.formatPhoneNumber(conversation.otherPhoneNumber)

        view.findViewById<TextView>(R.id.communication_text_secondary).text = conversation.lastMessageBody
        view.findViewById<TextView>(R.id.communication_text_status).text =
                conversation.lastMessageTime.formatRelativeTime(context)

        // Selection takes priority over the avatar; without a contact avatar the default drawable
        // is used.
        if (selection.contains(conversation)) {
            view.findViewById<CircleImageView>(R.id.communication_image_photo)
                .setImageResource(R.drawable.ic_selected_item)
        } else if (conversation.contact?.avatar != null) {
            view.findViewById<CircleImageView>(R.id.communication_image_photo)
                .setImage(conversation.contact?.avatar!!)
        } else {
            view.findViewById<CircleImageView>(R.id.communication_image_photo)
                .setImageResource(R.drawable.avatar)
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                val pos = adapterPosition
                // adapterPosition is negative (NO_POSITION) while the holder is being removed or
                // not yet laid out, so the click is ignored.
                if (pos < 0) return@setOnClickListener
                val conversation = conversations[pos]

                if (selectionMode) {
                    if (selection.contains(conversation)) {
                        selection.remove(conversation)
                    } else {
                        selection.add(conversation)
                    }

                    notifyItemChanged(pos)
                    // Passes the adapter's own mutable list, so the listener sees later changes
                    // too.
                    rowInterface?.onSelectionChanged(selection)
                } else {
                    rowInterface?.onConversationClick(conversation)
                }
            }

            view.setOnLongClickListener {
                val pos = adapterPosition
                if (pos < 0) return@setOnLongClickListener false
                selectionMode = true
                // A long press only adds; on an already selected row it keeps the row selected
                // instead of toggling.
                if (!selection.contains(conversations[pos])) {
                    selection.add(conversations[pos])
                }
                notifyItemChanged(adapterPosition)
                rowInterface?.onSelectionChanged(selection)
                true
            }
        }
    }

    fun clearSelection() {
        selectionMode = false
        selection.clear()
        // Redraws every row so all check icons revert to avatars.
        notifyDataSetChanged()
    }
}
