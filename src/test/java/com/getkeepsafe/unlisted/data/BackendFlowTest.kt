package com.getkeepsafe.unlisted.data

import backend.BackendServer
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The data layer as App joins it, against the backend stand-in: log in with an access code, sync,
 * buy a line with the plan credit, send a text, receive one, and run out of credits.
 */
@RunWith(RobolectricTestRunner::class)
class BackendFlowTest {
    companion object {
        private val log = CopyOnWriteArrayList<String>()
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = BackendServer.start(0) { log.add(it) }
            System.setProperty("unlisted.server", "http://127.0.0.1:${server.port()}/")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("unlisted.server")
        }
    }

    private val app = (RuntimeEnvironment.getApplication() as App).also { Launcher.setUpDevice() }

    /** Room refuses the main thread, which is the test's. */
    private fun <T> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    private fun awaitEvent(event: SyncEvent, start: () -> Unit) {
        val done = app.syncRepository.getSyncEvents().filter { it == event }.firstOrError().toFuture()
        start()
        done.get(30, TimeUnit.SECONDS)
    }

    private fun sync() = awaitEvent(SyncEvent.SYNC_ENDED) { app.syncRepository.sync() }.also { app.syncRepository.stopSync() }

    private fun pref(name: String) = io { app.database.userDao().getPref(name) ?: PreferenceEntity(name, null) }.value

    @Test
    fun logInSyncSendAndRunOutOfCredits() {
        io { app.database.clearAllTables() } // one database per process
        val email = "flow@example.com"
        app.userProvider.signup(email).blockingAwait()
        app.userProvider.requestAccessCode(email).blockingAwait()
        val code = log.map { Regex("access code for $email: (\\d+)").find(it) }.last { it != null }!!.groupValues[1]
        app.userProvider.login(code).blockingAwait()
        assertTrue(app.userRepository.authToken()!!.isNotBlank())

        assertTrue(io { app.syncRepository.isFirstSync().blockingGet() })
        sync()
        assertFalse(io { app.syncRepository.isFirstSync().blockingGet() })
        val plan = io { app.database.userDao().getPlans() }.first()
        val number = app.linesRepository.search("415", "").blockingGet().available_lines.first().phone_number
        app.linesRepository.createLine(number, "work", plan.id).blockingAwait()
        sync()
        val line = io { app.database.userDao().getLines() }.single()
        assertEquals(number, line.phone_number)

        val repository = app.messagesProvider.messagesRepository
        io { repository.sendTextMessage(line.id, "+12125550100", "hello").blockingAwait() }
        awaitEvent(SyncEvent.SYNC_OUTGOING_ENDED) { app.syncRepository.syncOutgoing() }
        val token = pref("MESSAGES_TOKEN_KEY")
        val admin = URL("http://127.0.0.1:${server.port()}/admin/incoming_text").openConnection() as HttpURLConnection
        admin.doOutput = true
        admin.outputStream.use { it.write("to_number=${line.phone_number}&from_number=%2B12125550100&message_body=hi+back".toByteArray()) }
        assertEquals(200, admin.responseCode)
        sync()
        assertNotEquals(token, pref("MESSAGES_TOKEN_KEY"))
        val messages = io { app.database.messageDao().getForLine(line.id) }
        assertEquals(setOf("hello" to true, "hi back" to false), messages.map { it.messageBody to it.outgoing }.toSet())

        // Ten texts came with the account and one is spent: the tenth more is refused with 402.
        repeat(10) { io { repository.sendTextMessage(line.id, "+12125550100", "more $it").blockingAwait() } }
        awaitEvent(SyncEvent.SYNC_OUTGOING_ENDED) { app.syncRepository.syncOutgoing() }
        val left = io { app.database.messageDao().getMessagesToSend() }.single()
        assertEquals(SendStatus.NO_CREDITS.asInt(), left.status)
    }
}
