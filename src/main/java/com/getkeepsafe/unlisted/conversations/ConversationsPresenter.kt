/*
 * Drives the conversations screen: on start it streams the conversations of the view's line into
 * the view, calls refreshFinished when a sync ends, and listens for new-chat results. A new chat
 * runs from onNewChatClick, which opens NEW_CHAT for the selected line, to the result listener,
 * which opens CHAT with the returned number and line. selectedConversations mirrors the list
 * selection, and each context-menu action reads it, then clears the selection and closes the menu.
 */
package com.getkeepsafe.unlisted.conversations

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.messages.model.Conversation
import com.getkeepsafe.unlisted.domain.messages.provider.MessagesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class ConversationsPresenter(
        private val syncRepository: SyncRepository,
        private val messagesProvider: MessagesProvider,
        private val linesProvider: LinesProvider,
        private val navigator: Navigator
) : Presenter<ConversationsView>(), ConversationsRowInterface {
    /**
     * Copy of the currently selected rows. It is replaced on every selection change and emptied
     * when the context menu closes.
     */
    private val selectedConversations = ArrayList<Conversation>()

    override fun onStart() {
        // The conversation stream needs the view's lineId, so it is only subscribed when a view is
        // attached at start.
        view?.let {
            disposables += messagesProvider.getConversations(it.lineId).subscribeInBackground {
                view?.updateConversations(it)
            }
        }

        // Other sync events are dropped, so only the end of a sync triggers refreshFinished.
        disposables += syncRepository.getSyncEvents()
                .filter { it == SyncEvent.SYNC_ENDED }
                .subscribeInBackground { view?.refreshFinished() }

        // Results here come from the NEW_CHAT screen opened by onNewChatClick. A successful result
        // with a phone number leads straight on to the chat screen.
        disposables += navigator
                .listenForResult(Screen.NEW_CHAT)
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onNext = { result ->
                            if (!result.success) {
                                return@subscribeBy
                            }

                            result.data?.let {
                                val phoneNumber = it.getString(Param.PHONE_NUMBER)
                                val lineId = it.getInt(Param.LINE_ID, 0)
                                if (phoneNumber != null && lineId != null) {
                                    navigator.navigateTo(
                                            NavigationTarget(Screen.CHAT)
                                                    .withParam(Param.PHONE_NUMBER, phoneNumber)
                                                    .withParam(Param.LINE_ID, lineId)
                                    )
                                }
                            }
                        }
                )
    }

    override fun onConversationClick(conversation: Conversation) {
        navigator.navigateTo(
                NavigationTarget(Screen.CHAT)
                        .withParam(Param.PHONE_NUMBER, conversation.otherPhoneNumber)
                        .withParam(Param.LINE_ID, conversation.lineId))
    }

    override fun onSelectionChanged(selection: List<Conversation>) {
        selectedConversations.clear()
        selectedConversations.addAll(selection)
        // An empty selection, such as after the last selected row is deselected, closes the
        // context menu. Otherwise the menu is shown for the new selection.
        if (selection.isEmpty()) {
            view?.clearSelection()
            view?.closeConversationsContextMenu()
        } else {
            view?.showConversationsContextMenu(selection)
        }
    }

    fun refresh() {
        syncRepository.sync()
    }

    fun onContextMenuClosed() {
        view?.clearSelection()
        selectedConversations.clear()
    }

    fun onDeleteMenuClick() {
        // Snapshot, so that clearing selectedConversations afterwards does not change the list
        // handed to deleteConversations.
        val conversations = ArrayList(selectedConversations)
        messagesProvider.deleteConversations(conversations)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Timber.e(it, "Error deleting conversations") }
                )

        view?.clearSelection()
        view?.closeConversationsContextMenu()
    }

    fun onAddContactMenuClick() {
        if (selectedConversations.isNotEmpty()) {
            // Only the first selected conversation is used: with three selected, just the first
            // one's number goes to ADD_CONTACT.
            navigator.navigateForResult(
                    NavigationTarget(Screen.ADD_CONTACT)
                            .withParam(Param.PHONE_NUMBER, selectedConversations[0].otherPhoneNumber)
            )
        }

        view?.clearSelection()
        view?.closeConversationsContextMenu()
    }

    fun onShowContactMenuClick() {
        if (selectedConversations.isNotEmpty()) {
            // A conversation without a linked contact opens nothing, but the menu still closes
            // below.
            selectedConversations[0].contact?.let {
                navigator.navigateTo(
                        NavigationTarget(Screen.VIEW_CONTACT)
                                .withParam(Param.CONTACT_ID, it.id)
                )
            }
        }

        view?.clearSelection()
        view?.closeConversationsContextMenu()
    }

    /**
     * firstOrError takes the selected line once instead of following later changes. If the line
     * holds no value, no screen opens.
     */
    fun onNewChatClick() {
        disposables += linesProvider
                .getSelectedLine()
                .firstOrError()
                .subscribeInBackground { line ->
                    line.value?.let {
                        navigator.navigateForResult(
                                NavigationTarget(Screen.NEW_CHAT)
                                        .withParam(Param.LINE_ID, it.id)
                        )
                    }
                }
    }
}
