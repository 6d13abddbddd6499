/*
 * Callbacks a conversation row reports back: single taps and changes to the multi-selection.
 */
package com.getkeepsafe.unlisted.conversations

import com.getkeepsafe.unlisted.domain.messages.model.Conversation

interface ConversationsRowInterface {

    fun onConversationClick(conversation: Conversation)

    fun onSelectionChanged(selection: List<Conversation>)

}
