package com.getkeepsafe.unlisted

import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.login.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : ServerTest() {
    @Test
    fun loggedOutStartShowsWelcome() {
        // No account is set up here, so the chain of started screens ends on the welcome screen.
        assertTrue(Launcher.start() is WelcomeActivity)
    }

    @Test
    fun loggedInStartShowsHomeWithTheSyncedLines() {
        io { app.database.clearAllTables() } // one database per process
        app.userProvider.signup("start@example.com").blockingAwait()
        // The first number offered for area code 212.
        val number = app.linesRepository.search("212", "").blockingGet().available_lines.first().phone_number
        // With no package named, the server takes the plan credit the new account holds.
        app.linesRepository.createLine(number, "home", "").blockingAwait()

        // The start chain must sync the line into the cleared database for the check below.
        val activity = Launcher.start()

        assertTrue(activity is MainActivity)
        // Room refuses the main thread, so the read goes through io.
        val lines = io { app.database.userDao().getLines() }
        assertEquals(listOf(number), lines.map { it.phone_number })
    }
}
