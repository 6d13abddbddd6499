package com.getkeepsafe.unlisted.data

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The data layer as App joins it, against the backend stand-in: log in with an access code, sync,
 * buy a line with the plan credit, send a text, receive one, and run out of credits.
 */
@RunWith(RobolectricTestRunner::class)
class BackendFlowTest : ServerTest() {
    private fun pref(name: String) = io { app.database.userDao().getPref(name) ?: PreferenceEntity(name, null) }.value

    @Test
    fun logInSyncSendAndRunOutOfCredits() {
        io { app.database.clearAllTables() } // one database per process
        val email = "flow@example.com"
        app.userProvider.signup(email).blockingAwait()
        app.userProvider.requestAccessCode(email).blockingAwait()
        app.userProvider.login(TestBackend.accessCode(email)).blockingAwait()
        assertTrue(app.userRepository.authToken()!!.isNotBlank())

        assertTrue(io { app.syncRepository.isFirstSync().blockingGet() })
        UiSteps.sync()
        assertFalse(io { app.syncRepository.isFirstSync().blockingGet() })
        val plan = io { app.database.userDao().getPlans() }.first()
        val number = app.linesRepository.search("415", "").blockingGet().available_lines.first().phone_number
        app.linesRepository.createLine(number, "work", plan.id).blockingAwait()
        UiSteps.sync()
        val line = io { app.database.userDao().getLines() }.single()
        assertEquals(number, line.phone_number)

        val repository = app.messagesProvider.messagesRepository
        io { repository.sendTextMessage(line.id, "+12125550100", "hello").blockingAwait() }
        UiSteps.syncOutgoing()
        val token = pref("MESSAGES_TOKEN_KEY")
        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to "+12125550100", "message_body" to "hi back")
        UiSteps.sync()
        assertNotEquals(token, pref("MESSAGES_TOKEN_KEY"))
        val messages = io { app.database.messageDao().getForLine(line.id) }
        assertEquals(setOf("hello" to true, "hi back" to false), messages.map { it.messageBody to it.outgoing }.toSet())

        // Ten texts came with the account and one is spent: the tenth more is refused with 402.
        repeat(10) { io { repository.sendTextMessage(line.id, "+12125550100", "more $it").blockingAwait() } }
        UiSteps.syncOutgoing()
        val left = io { app.database.messageDao().getMessagesToSend() }.single()
        assertEquals(SendStatus.NO_CREDITS.asInt(), left.status)
    }
}
