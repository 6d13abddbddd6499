package com.getkeepsafe.unlisted.data

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.data.calls.UnlistedCallsRepository
import com.getkeepsafe.unlisted.data.user.repository.UnlistedUserRepository
import com.getkeepsafe.unlisted.data.util.ApiException
import com.getkeepsafe.unlisted.data.voicemails.UnlistedVoicemailsRepository
import com.getkeepsafe.unlisted.domain.downloader.DownloadStatus
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * The data layer as App joins it, against the backend stand-in: log in with an access code, sync,
 * buy a line with the plan credit, send a text, receive one, and run out of credits; then the
 * rules the screens rest on: local reads and deletes, token refresh, failed uploads and downloads.
 */
@RunWith(RobolectricTestRunner::class)
class BackendFlowTest : ServerTest() {
    /**
     * A missing row becomes a PreferenceEntity with a null value, so pref returns null rather than
     * failing on a missing key.
     */
    private fun pref(name: String) = io { app.database.userDao().getPref(name) ?: PreferenceEntity(name, null) }.value

    @Test
    fun logInSyncSendAndRunOutOfCredits() {
        io { app.database.clearAllTables() } // one database per process
        val email = "flow@example.com"
        app.userProvider.signup(email).blockingAwait()
        app.userProvider.requestAccessCode(email).blockingAwait()
        // TestBackend.accessCode gives the code the backend issued for this email, which login
        // exchanges for the auth token.
        app.userProvider.login(TestBackend.accessCode(email)).blockingAwait()
        assertTrue(app.userRepository.authToken()!!.isNotBlank())

        assertTrue(io { app.syncRepository.isFirstSync().blockingGet() })
        UiSteps.sync()
        // isFirstSync is true before the first sync and false once it has run.
        assertFalse(io { app.syncRepository.isFirstSync().blockingGet() })
        val plan = io { app.database.userDao().getPlans() }.first()
        // The first number available in the 415 search is bought with the first plan. The sync
        // after it brings the new line into the database.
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
        // The stored messages token must change across the sync that brings in the incoming text.
        assertNotEquals(token, pref("MESSAGES_TOKEN_KEY"))
        val messages = io { app.database.messageDao().getForLine(line.id) }
        // Comparing a set of body and direction pairs makes the order of the returned rows
        // irrelevant.
        assertEquals(setOf("hello" to true, "hi back" to false), messages.map { it.messageBody to it.outgoing }.toSet())

        // Ten texts came with the account and one is spent: the tenth more is refused with 402.
        repeat(10) { io { repository.sendTextMessage(line.id, "+12125550100", "more $it").blockingAwait() } }
        UiSteps.syncOutgoing()
        // 1 + 10 = 11 texts against ten credits leaves one in the outgoing queue, and its status
        // must be NO_CREDITS.
        val left = io { app.database.messageDao().getMessagesToSend() }.single()
        assertEquals(SendStatus.NO_CREDITS.asInt(), left.status)
    }

    @Test
    fun readOrDeletedHereLeavesCountsAndListsBeforeItIsPushed() {
        val number = UiSteps.accountWithLines("local@example.com", 1).single()
        val lineId = io { app.database.userDao().getLines() }.single().id
        // One text, one missed call and one voicemail come from the same number, so each list
        // below starts with exactly one item.
        val from = "from_number" to "+12125550100"
        TestBackend.admin("incoming_text", "to_number" to number, from, "message_body" to "one")
        TestBackend.admin("missed_call", "to_number" to number, from)
        TestBackend.admin("voicemail", "to_number" to number, from, "duration" to "8")
        UiSteps.sync()

        val messages = app.messagesProvider.messagesRepository
        val unread = io { messages.getUnread(lineId) }
        assertEquals(1, unread.size)
        io { messages.markRead(unread).blockingAwait() }
        // These checks run right after the local calls, with no sync in between.
        assertEquals(0, io { messages.getUnreadMessagesCount(lineId).blockingFirst() })
        io { messages.deleteMessages(lineId, "+12125550100").blockingAwait() }
        assertTrue(io { messages.getMessages(lineId).blockingFirst() }.isEmpty())

        // The calls and voicemails repositories are built here from app.retrofit and app.database
        // rather than taken from app.
        val calls = UnlistedCallsRepository(app.retrofit, app.database)
        io { calls.deleteCalls(calls.getCalls(lineId).blockingFirst().also { assertEquals(1, it.size) }).blockingAwait() }
        assertTrue(io { calls.getCalls(lineId).blockingFirst() }.isEmpty())
        val voicemails = UnlistedVoicemailsRepository(app.retrofit, app.database)
        io { voicemails.deleteVoicemails(voicemails.getVoicemails(lineId).blockingFirst().also { assertEquals(1, it.size) }).blockingAwait() }
        assertTrue(io { voicemails.getVoicemails(lineId).blockingFirst() }.isEmpty())
    }

    @Test
    fun aRejectedAuthTokenIsRefreshedAndTheRequestSentAgain() {
        UiSteps.accountWithLines("refresh@example.com", 0)
        // The authToken field is set by reflection to a value the server rejects, so the next
        // request meets an auth failure.
        UnlistedUserRepository::class.java.getDeclaredField("authToken").apply { isAccessible = true }.set(app.userRepository, "expired")
        // The search still succeeds, and the next assertion shows the token is no longer
        // "expired", so the request was sent again with a new token.
        assertTrue(app.linesRepository.search("212", "").blockingGet().available_lines.isNotEmpty())
        assertNotEquals("expired", app.userRepository.authToken())
    }

    @Test
    fun aRefusedGreetingUploadAndAnUnreachableDownloadEndInErrors() {
        UiSteps.accountWithLines("upload@example.com", 1)
        val lineId = io { app.database.userDao().getLines() }.single().id
        // The first upload of 100 zero bytes is accepted.
        val file = File(app.cacheDir, "greeting.wav").apply { writeBytes(ByteArray(100)) }
        // Each upload waits at most 20 seconds, so a hang fails the test with a timeout instead of
        // blocking it.
        val upload = { app.voicemailsProvider.uploadVoicemailGreeting(lineId, file.path).timeout(20, TimeUnit.SECONDS).blockingGet() }
        upload()
        // An empty file is refused (400); the greeting from before is no answer to this upload.
        file.writeBytes(ByteArray(0))
        assertEquals(400, assertThrows(ApiException::class.java) { upload() }.statusCode)
        // After the refused upload, the provider reports that no upload is running.
        assertFalse(app.voicemailsProvider.isUploading())

        // Opening a ServerSocket on port 0 and closing it at once gives a local port with nothing
        // listening, so the download's connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val status = app.downloadRepository.downloadFile("http://127.0.0.1:$closedPort/media/x.jpg", File(app.cacheDir, "x.jpg").path, true)
        // Only ERROR values pass the filter, and blockingFirst waits up to 20 seconds for the
        // first one.
        assertEquals(DownloadStatus.ERROR, status.filter { it == DownloadStatus.ERROR }.timeout(20, TimeUnit.SECONDS).blockingFirst())
    }
}
