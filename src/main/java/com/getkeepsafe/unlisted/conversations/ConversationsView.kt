package com.getkeepsafe.unlisted.conversations

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.messages.model.Conversation

/**
 * Screen contract the presenter drives. It supplies the line whose conversations are shown and
 * receives list updates, context-menu changes and refresh completion.
 */
interface ConversationsView : BaseView {

    val lineId: Int

    fun updateConversations(conversations: List<Conversation>)


    fun showConversationsContextMenu(selected: List<Conversation>)

    fun closeConversationsContextMenu()

    fun clearSelection()

    fun refreshFinished()
}
