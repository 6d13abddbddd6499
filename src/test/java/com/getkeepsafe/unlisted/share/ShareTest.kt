/*
 * Simulates sharing a PNG from another app. A content URI is backed by generated image bytes, and
 * the send intent is resolved through the package manager to this app's share activity. The test
 * then taps the line, types a number in the chooser and hands the chooser's result back itself.
 * Each started intent's target and extras are checked along the way, and finally that the opened
 * chat shows the image attached.
 */
package com.getkeepsafe.unlisted.share

import com.getkeepsafe.unlisted.ServerTest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.chat.ChatActivity
import com.getkeepsafe.unlisted.chat.new_.ChooseNumberActivity
import com.getkeepsafe.unlisted.io
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** An image shared from another app: choose the line, then the number, then the chat opens with it. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : ServerTest() {
    /**
     * A 40 × 30 RGB image with all pixels zero, encoded as PNG in memory.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun sharedImageOpensTheChatOfTheChosenLineAndNumber() {
        UiSteps.accountWithLines("share@example.com", 1)
        val line = io { app.database.userDao().getLines() }.single()
        val image = Uri.parse("content://media/external/images/media/7")
        val bytes = png()
        // Every read of the URI through the content resolver gets a fresh stream over the same
        // bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(bytes) }

        // Another app sends the image; Android finds this app's share screen for it.
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
        // single() fails unless exactly one of this package's activities accepts the send intent.
        val target = app.packageManager.queryIntentActivities(send, 0).single { it.activityInfo.packageName == app.packageName }
        assertEquals(ShareActivity::class.java.name, target.activityInfo.name)
        // The resolved class is set on the send intent itself, so the activity receives its
        // action, type and stream.
        val share = Robolectric.buildActivity(ShareActivity::class.java, send.setClassName(app, target.activityInfo.name)).setup().get()

        UiSteps.click(share.window.decorView, "line 0")
        val choose = UiSteps.nextStarted()
        assertEquals(ChooseNumberActivity::class.java.name, choose.component!!.className)
        // getIntExtra returns 0 when the extra is missing, which would fail against the real line
        // id.
        assertEquals(line.id, choose.getIntExtra("LINE_ID", 0))

        val chooser = UiSteps.launch<ChooseNumberActivity>(choose)
        val field = chooser.findViewById<EditText>(R.id.new_chat_edit_search)
        field.setText("2125550142")
        // The done action submits the typed number, and the chooser finishes with it as its
        // result.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(chooser.isFinishing)
        // Android hands the chosen number back to the share screen.
        shadowOf(share).receiveResult(choose, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)

        val chat = UiSteps.nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(line.id, chat.getIntExtra("LINE_ID", 0))
        // Only the trailing digits are checked, so a prefix added to the typed number still
        // passes.
        assertTrue(chat.getStringExtra("PHONE_NUMBER")!!.endsWith("2125550142"))
        assertEquals(listOf(image.toString()), chat.getStringArrayListExtra("IMAGE_URIS"))
        assertTrue(share.isFinishing)

        val conversation = UiSteps.launch<ChatActivity>(chat)
        // The chat built from that intent must end up showing the attached image.
        UiSteps.until("the image attached") { conversation.findViewById<View>(R.id.chat_image_message).visibility == View.VISIBLE }
    }
}
