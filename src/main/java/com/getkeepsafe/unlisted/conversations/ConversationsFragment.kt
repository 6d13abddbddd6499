/*
 * Shows the conversations of one line in a scrolling list, with swipe-to-refresh, a new-chat
 * button and an empty-state animation tinted with the theme's primary colour. A
 * ConversationsPresenter built in onActivityCreated drives the screen through the
 * ConversationsView callbacks, which switch between the list and the empty panel and stop the
 * refresh spinner. When the presenter reports a selection, the fragment stores it and asks the
 * host activity to show a context menu, if the activity implements ContextMenuView. Menu clicks
 * and closing are passed back to the presenter. The line id reaches the fragment through the
 * arguments bundle that newInstance fills.
 */
package com.getkeepsafe.unlisted.conversations

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.getkeepsafe.unlisted.base.UnlistedFragment
import com.getkeepsafe.unlisted.domain.messages.model.Conversation
import com.getkeepsafe.unlisted.home.ContextMenuCallback
import com.getkeepsafe.unlisted.home.ContextMenuView
import com.getkeepsafe.unlisted.util.LottieHelper
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.unlistedmobile.unlisted.R

class ConversationsFragment : UnlistedFragment(), ConversationsView {
    private lateinit var presenter: ConversationsPresenter
    private lateinit var conversationsAdapter: ConversationsAdapter
    private var contextMenuView: ContextMenuView? = null
    /**
     * Set only by showConversationsContextMenu, just before the menu opens; the callback reads it
     * for item visibility and for the title count.
     */
    private var selectedConversations = listOf<Conversation>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_conversations, container, false)

    /**
     * Presenter and adapter are lateinit and only assigned here, so view callbacks such as
     * updateConversations throw if they run before this.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter = ConversationsPresenter(app.syncRepository, app.messagesProvider, app.linesProvider, navigator)
        registerPresenter(presenter, this)

        // Throws if the fragment is not attached to a context at this point.
        conversationsAdapter = ConversationsAdapter(presenter, context!!)

        requireView().findViewById<RecyclerView>(R.id.fragment_conversations_recycler).let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = conversationsAdapter
        }

        requireView().findViewById<FloatingActionButton>(R.id.conversations_fab).setOnClickListener { presenter.onNewChatClick() }

        // Theme's primary color, used for the refresh indicator and the empty-state animation
        val typedValue = TypedValue()
        // If there is no activity or the attribute fails to resolve, typedValue.data keeps its
        // default and that colour is used below.
        activity?.theme?.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_conversations_swipe_to_refresh).apply {
            setColorSchemeColors(typedValue.data)
            setOnRefreshListener { presenter.refresh() }
        }

        LottieHelper.applyLineColorToEmptyStateAnimation(
            requireView().findViewById<LottieAnimationView>(R.id.fragment_conversations_empty_animation),
            typedValue.data
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is kept only if it implements ContextMenuView; otherwise the context-menu calls
        // below do nothing.
        if (context is ContextMenuView)
            contextMenuView = context
    }

    override fun onDestroy() {
        super.onDestroy()
        contextMenuView = null
    }

    /**
     * Returns 0 when there are no arguments or no LINE_ID entry, for example when the fragment was
     * not created through newInstance.
     */
    override val lineId: Int get() = arguments?.getInt(LINE_ID) ?: 0

    override fun updateConversations(conversations: List<Conversation>) {
        // Any update ends the refresh spinner, even if the list did not change.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_conversations_swipe_to_refresh).isRefreshing = false
        conversationsAdapter.swap(conversations)
        // An empty list hides the recycler and shows the empty panel; a non-empty one does the
        // reverse.
        if (conversations.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.fragment_conversations_recycler).setVisible()
            requireView().findViewById<LinearLayout>(R.id.fragment_conversations_panel_empty).setGone()
        } else {
            requireView().findViewById<RecyclerView>(R.id.fragment_conversations_recycler).setGone()
            requireView().findViewById<LinearLayout>(R.id.fragment_conversations_panel_empty).setVisible()
        }
    }

    override fun refreshFinished() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_conversations_swipe_to_refresh).isRefreshing = false
    }

    override fun showConversationsContextMenu(selected: List<Conversation>) {
        selectedConversations = selected
        contextMenuView?.showContextMenu(contextMenuCallback)
    }

    override fun closeConversationsContextMenu() {
        contextMenuView?.closeContextMenu()
    }

    /**
     * The recycler's adapter is the conversationsAdapter set in onActivityCreated, so this cast
     * holds once that has run.
     */
    override fun clearSelection() {
        (requireView().findViewById<RecyclerView>(R.id.fragment_conversations_recycler).adapter as ConversationsAdapter)
                .clearSelection()
    }

    private val contextMenuCallback = object : ContextMenuCallback {
        override fun onCreateMenu(menu: Menu) {
            activity?.menuInflater?.inflate(R.menu.context_conversations, menu)
        }

        override fun onPrepareMenu(menu: Menu) {
            menu.findItem(R.id.conversation_add_contact)?.let {
                // Shown only for exactly one selected conversation with no contact; for example,
                // two selections hide it.
                it.isVisible = selectedConversations.size == 1 && selectedConversations[0].contact == null
            }

            menu.findItem(R.id.conversation_show_contact)?.let {
                // Requires exactly one selection whose contact exists and has isKeepsafeContact
                // and isSpecialContact both false.
                it.isVisible = selectedConversations.size == 1 &&
                        selectedConversations[0].contact != null &&
                        selectedConversations[0].contact?.isKeepsafeContact == false &&
                        selectedConversations[0].contact?.isSpecialContact == false
            }
        }

        override fun onMenuItemClick(itemId: Int) {
            // Item ids not listed here are ignored.
            when (itemId) {
                R.id.conversation_add_contact -> presenter.onAddContactMenuClick()
                R.id.conversation_delete -> presenter.onDeleteMenuClick()
                R.id.conversation_show_contact -> presenter.onShowContactMenuClick()
            }
        }

        override fun onClose() {
            presenter.onContextMenuClosed()
        }

        // The count both chooses the plural form and fills the placeholder; for example, 3
        // selections give the plural text with 3 in it.
        override fun getTitle(): String = resources.getQuantityString(R.plurals.items_selected, selectedConversations.size, selectedConversations.size)
    }

    companion object {
        const val LINE_ID = "LINE_ID"

        /**
         * Puts lineId in the arguments under LINE_ID, where the lineId getter reads it back.
         */
        fun newInstance(lineId: Int): ConversationsFragment {
            val fragment = ConversationsFragment()
            val args = Bundle()

            args.putInt(LINE_ID, lineId)
            fragment.arguments = args

            return fragment
        }
    }
}
