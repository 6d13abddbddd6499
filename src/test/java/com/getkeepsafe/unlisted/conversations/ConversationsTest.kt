/*
 * Tests the conversations tab of MainActivity against the test backend. Texts are recorded on the
 * server with TestBackend.admin, brought in by refresh or sync, and checked as rows found by their
 * text. home clears the queue of started activities after launch, so nextStarted returns only
 * activities that a test step started, such as ChatActivity or ChooseNumberActivity with their
 * extras. The cases cover the empty state filling on refresh, a new chat opened from the number
 * screen's result, and a conversation deleted from the long-press menu.
 */
package com.getkeepsafe.unlisted.conversations

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.UiSteps
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.chat.ChatActivity
import com.getkeepsafe.unlisted.chat.ChatFixture
import com.getkeepsafe.unlisted.chat.ChatFixture.rowWithText
import com.getkeepsafe.unlisted.chat.new_.ChooseNumberActivity
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.io
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The conversations tab of home: list, pull to refresh, open a chat, new chat, delete. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest : ServerTest() {
    companion object {
        /**
         * Two far ends let the delete test remove one conversation and keep the other.
         */
        const val OTHER = "+12125550100"
        const val THIRD = "+16465550111"
    }

    private fun home(): MainActivity = (Launcher.start() as MainActivity).also { shadowOf(app).clearNextStartedActivities() }

    /**
     * single() fails if the fragment manager holds no ConversationsFragment or more than one.
     */
    private fun tab(main: MainActivity): View =
        main.supportFragmentManager.fragments.filterIsInstance<ConversationsFragment>().single().requireView()

    private fun nextStarted(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the condition keeps it in next;
        // once until returns, next holds it.
        UiSteps.until("a started activity") { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun emptyListFillsOnPullToRefreshAndATapOpensTheChat() {
        val line = ChatFixture.newLine(app, "list@example.com")
        val tab = tab(home())
        val list = tab.findViewById<RecyclerView>(R.id.fragment_conversations_recycler)
        // The empty panel is checked before any text exists on the server.
        UiSteps.until("the empty panel") { tab.findViewById<View>(R.id.fragment_conversations_panel_empty).visibility == View.VISIBLE }

        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to OTHER, "message_body" to "are you there?")
        val swipe = tab.findViewById<SwipeRefreshLayout>(R.id.fragment_conversations_swipe_to_refresh)
        UiSteps.pullToRefresh(swipe)

        // The row is matched by the message body, and isRefreshing must be false, so the checks
        // below run after the refresh has ended.
        UiSteps.until("the new conversation") { rowWithText(list, "are you there?") != null && !swipe.isRefreshing }
        assertEquals(View.GONE, tab.findViewById<View>(R.id.fragment_conversations_panel_empty).visibility)
        // The other party is shown in local format, (212) 555-0100 for OTHER.
        assertNotNull(rowWithText(list, "(212) 555-0100"))

        rowWithText(list, "are you there?")!!.performClick()
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(OTHER, chat.getStringExtra("PHONE_NUMBER"))
        // The chat is opened for the tapped conversation's line and number.
        assertEquals(line.id, chat.getIntExtra("LINE_ID", 0))
    }

    @Test
    fun newChatOpensTheChatWithTheChosenNumber() {
        val line = ChatFixture.newLine(app, "new@example.com")
        val main = home()

        tab(main).findViewById<View>(R.id.conversations_fab).performClick()
        val choose = nextStarted()
        assertEquals(ChooseNumberActivity::class.java.name, choose.component?.className)
        // The fab starts the number screen, passing the current line.
        assertEquals(line.id, choose.getIntExtra("LINE_ID", 0))

        // The number screen answers as it does when a number is picked.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK,
            Intent().putExtra("PHONE_NUMBER", THIRD).putExtra("LINE_ID", line.id))
        // Home must turn the number screen's result into a ChatActivity start carrying the
        // returned number and line.
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(THIRD, chat.getStringExtra("PHONE_NUMBER"))
        assertEquals(line.id, chat.getIntExtra("LINE_ID", 0))
    }

    @Test
    fun deleteFromTheContextMenuRemovesTheConversationHereAndOnTheServer() {
        val line = ChatFixture.newLine(app, "delete@example.com")
        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to OTHER, "message_body" to "delete me")
        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to THIRD, "message_body" to "keep me")
        // Both texts are synced before home starts, so both rows appear without a pull to refresh.
        UiSteps.sync()
        val main = home()
        val list = tab(main).findViewById<RecyclerView>(R.id.fragment_conversations_recycler)
        UiSteps.until("both conversations") { rowWithText(list, "delete me") != null && rowWithText(list, "keep me") != null }

        rowWithText(list, "delete me")!!.performLongClick()
        // The context menu's items are looked up in the window's decor view, not in the list.
        UiSteps.until("the context menu") { main.window.decorView.findViewById<View>(R.id.conversation_delete) != null }
        main.window.decorView.findViewById<View>(R.id.conversation_delete).performClick()

        UiSteps.until("the row gone") { rowWithText(list, "delete me") == null }
        assertNotNull(rowWithText(list, "keep me"))
        UiSteps.until("the server told") { TestBackend.log.any { it.startsWith("DELETE /text_message/delete") && it.endsWith("200") } }
        // Only the THIRD conversation's messages remain in the local table for the line.
        assertEquals(listOf(THIRD), io { app.database.messageDao().getForLine(line.id) }.map { it.otherPhoneNumber })
    }
}
