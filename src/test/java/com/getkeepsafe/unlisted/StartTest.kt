package com.getkeepsafe.unlisted

import backend.BackendServer
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.login.WelcomeActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StartTest {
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

    @Test
    fun loggedOutStartShowsWelcome() {
        assertTrue(Launcher.start() is WelcomeActivity)
    }

    @Test
    fun loggedInStartShowsHomeWithTheSyncedLines() {
        Single.fromCallable { app.database.clearAllTables() }.subscribeOn(Schedulers.io()).blockingGet() // one database per process
        app.userProvider.signup("start@example.com").blockingAwait()
        val number = app.linesRepository.search("212", "").blockingGet().available_lines.first().phone_number
        // With no package named, the server takes the plan credit the new account holds.
        app.linesRepository.createLine(number, "home", "").blockingAwait()

        val activity = Launcher.start()

        assertTrue(activity is MainActivity)
        val lines = Single.fromCallable { app.database.userDao().getLines() }.subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(listOf(number), lines.map { it.phone_number })
    }
}
