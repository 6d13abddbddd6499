/*
 * Exercises ChatActivity, built directly with Robolectric using LINE_ID and PHONE_NUMBER extras
 * for a line from ChatFixture.newLine and the fixed other party OTHER. Tests put messages in
 * either through the UI or straight through the messages repository, and push them with
 * UiSteps.sync or syncOutgoing. They then read bubbles from the RecyclerView with textsOf and
 * check TestBackend.log for the requests the server saw. The send and attach buttons are disabled
 * until credits are known, so tests that click them first wait on isEnabled. The cases cover
 * sending and receiving text, sending a gallery picture, a text refused for lack of credits, and
 * the long-press message menu.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.UiSteps
import android.content.Intent
import android.os.Looper
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.MotionEvent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.chat.ChatFixture.rowWithText
import com.getkeepsafe.unlisted.chat.ChatFixture.textsOf
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.getkeepsafe.unlisted.io
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The chat screen against the backend stand-in: send, receive, and run out of credits. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : ServerTest() {
    companion object {
        /**
         * OTHER is the far end of every chat in this class; openChat and the backend log checks
         * both use it.
         */
        const val OTHER = "+12125550100"
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when
     * openChat returns.
     */
    private fun openChat(line: LineEntity) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("LINE_ID", line.id).putExtra("PHONE_NUMBER", OTHER)).setup().get()

    @Test
    fun sentAndReceivedTextsShowAsBubblesUnderATimeHeader() {
        val line = ChatFixture.newLine(app, "chat@example.com")
        val chat = openChat(line)
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        val send = chat.findViewById<ImageView>(R.id.chat_button_send)

        chat.findViewById<EditText>(R.id.chat_text_message).setText("hello there")
        UiSteps.until("the send button, once credits are known") { send.isEnabled }
        send.performClick()

        UiSteps.until("the outgoing bubble") { textsOf(list, R.id.chat_outgoing_text_message) == listOf("hello there") }
        assertEquals("", chat.findViewById<EditText>(R.id.chat_text_message).text.toString())
        // The log entry ends with sender, receiver and body, so this matches only a text sent from
        // this line to OTHER with that exact body.
        assertTrue(TestBackend.log.any { it.endsWith("from ${line.phone_number} to $OTHER: hello there") })

        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to OTHER, "message_body" to "hi back")
        // The incoming text exists only on the server until this sync brings it in.
        UiSteps.sync()

        UiSteps.until("the incoming bubble") { textsOf(list, R.id.chat_incoming_text_message) == listOf("hi back") }
        // Both came within five minutes: one time header above them.
        assertEquals(1, textsOf(list, R.id.chat_text_time).size)
        // Showing the incoming text marks it read on the server, once.
        fun readRequests() = TestBackend.log.count { it.startsWith("PUT /text_message/read") && it.endsWith("200") }
        UiSteps.until("the text marked read") { readRequests() > 0 }
        // After the first read request, the looper runs twenty steps of 100 ms with 50 ms real
        // sleeps, about two seconds of simulated time. Any repeated mark-read would show up as a
        // second log entry in that window.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        assertEquals(1, readRequests())
    }

    @Test
    fun aPictureFromTheGalleryIsSentAsAnImage() {
        val line = ChatFixture.newLine(app, "picture@example.com")
        // A 40 by 30 RGB PNG is written into the cache dir, so a real file sits behind the Uri the
        // picker result returns.
        val picture = File(app.cacheDir, "picture.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Unlike openChat, this keeps the controller so the activity can be paused and resumed
        // after the picker answers.
        val controller = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("LINE_ID", line.id).putExtra("PHONE_NUMBER", OTHER)).setup()
        val chat = controller.get()
        val gallery = chat.findViewById<ImageView>(R.id.chat_button_image)
        UiSteps.until("the attach buttons, once credits are known") { gallery.isEnabled }

        gallery.performClick()
        // The gallery click must have started an activity for result. Its intent is taken so the
        // result answers that same request.
        val picker = shadowOf(chat).nextStartedActivityForResult
        // RESULT_OK with a file Uri plays the gallery returning the chosen picture.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        controller.pause().resume() // back from the gallery
        val send = chat.findViewById<ImageView>(R.id.chat_button_send)
        UiSteps.until("the attached picture") { chat.findViewById<ImageView>(R.id.chat_image_message).visibility == View.VISIBLE && send.isEnabled }
        send.performClick()

        UiSteps.until("the sent image") { io { app.database.messageDao().getForLine(line.id) }.any { it.outgoing && it.mediaUrl != null } }
        // The file was written as PNG, yet the log must show image/jpeg for this send.
        assertTrue(TestBackend.log.any { it.contains("from ${line.phone_number} to $OTHER [image/jpeg]") })
        // Once the image is sent, the attachment preview is hidden again.
        assertEquals(View.GONE, chat.findViewById<ImageView>(R.id.chat_image_message).visibility)
    }

    @Test
    fun textRefusedByTheServerForNoCreditsShowsTheNoCreditState() {
        val line = ChatFixture.newLine(app, "broke@example.com")
        // Ten texts came with the account: the eleventh is refused with 402 and stays queued.
        val repository = app.messagesProvider.messagesRepository
        // Each send is awaited so all eleven are queued locally before syncOutgoing pushes them.
        // With ten credits, 11 - 10 leaves one refused.
        repeat(11) { io { repository.sendTextMessage(line.id, OTHER, "text $it").blockingAwait() } }
        UiSteps.syncOutgoing()

        val chat = openChat(line)
        val list = chat.findViewById<RecyclerView>(R.id.chatList)

        UiSteps.until("the refused text") {
            // Exactly one sending status is expected, the no-credits one, so the ten accepted
            // texts show none.
            textsOf(list, R.id.chat_sending_text_status) == listOf(chat.getString(R.string.chat_sending_no_credits))
        }
        assertEquals(View.VISIBLE, chat.findViewById<LinearLayout>(R.id.chat_no_credits).visibility)
        chat.findViewById<EditText>(R.id.chat_text_message).setText("one more")
        // The line shows once both it and the credits are known.
        UiSteps.until("the line and credits") { chat.findViewById<TextView>(R.id.chat_text_line_name).text.toString() == "line 0" }
        // Even with text typed, send stays disabled while there are no credits.
        assertFalse(chat.findViewById<ImageView>(R.id.chat_button_send).isEnabled)
    }

    /** Long-presses a chat row, as a finger does: the menu opens where the touch went down. */
    private fun menuOf(chat: ChatActivity, row: View): View {
        // A synthetic ACTION_DOWN at (10, 10) goes straight to the row's touch listener, so a
        // touch position is recorded before the long click.
        shadowOf(row).onTouchListener.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        row.performLongClick()
        // The menu is a PopupWindow rather than a dialog, so it is read back as the application's
        // latest popup.
        return shadowOf(chat.application).latestPopupWindow.contentView
    }

    @Test
    fun messageMenuCopiesDeletesAndOffersThePhotoVault() {
        val line = ChatFixture.newLine(app, "menu@example.com")
        val picture = File(app.cacheDir, "menu.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val repository = app.messagesProvider.messagesRepository
        io { repository.sendTextMessage(line.id, OTHER, "copy me").blockingAwait() }
        io { repository.sendImage(line.id, OTHER, picture.absolutePath, "image/png").blockingAwait() }
        // A text and a PNG image are queued and pushed before the chat opens, so both are rows
        // when it starts.
        UiSteps.syncOutgoing()
        val chat = openChat(line)
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        val text = UiSteps.await("the text") { rowWithText(list, "copy me") }

        UiSteps.click(menuOf(chat, text), chat.getString(R.string.chat_menu_copy))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The !! fails the test if nothing was copied; the clip's first item holds the copied
        // text.
        assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text)

        UiSteps.click(menuOf(chat, text), chat.getString(R.string.chat_menu_delete))
        UiSteps.until("the text gone") { rowWithText(list, "copy me") == null }
        UiSteps.sync()
        // The sync lets the delete reach the server, seen as a successful DELETE in the log.
        assertTrue(TestBackend.log.any { it.startsWith("DELETE /text_message/delete") && it.endsWith("-> 200") })

        // Without the photo vault app, saving an image offers it in a panel; once that hides, Back leaves.
        val image = UiSteps.await("the image") { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.chat_outgoing_image)?.isShown == true } }
        UiSteps.click(menuOf(chat, image), chat.getString(R.string.chat_save_to_photo_vault))
        UiSteps.until("the panel") { chat.findViewById<View>(R.id.get_pv_button_done)?.isShown == true }
        // The first Back only hides the photo vault panel and the activity keeps running; the
        // second Back finishes it.
        chat.onBackPressed()
        assertFalse(chat.isFinishing)
        chat.onBackPressed()
        assertTrue(chat.isFinishing)
    }
}
