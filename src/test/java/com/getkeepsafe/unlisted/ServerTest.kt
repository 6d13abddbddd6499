package com.getkeepsafe.unlisted

import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment

/**
 * A test of the app against the backend stand-in: the server runs for the test class, the device
 * has an id, and the sync timer (which runs on real time) is stopped after each test so it writes
 * nothing into the next one's database.
 */
abstract class ServerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass @JvmStatic
        fun stopServer() = TestBackend.stop()
    }

    /**
     * Set when each test instance is built, so every test starts with a device id.
     */
    protected val app = (RuntimeEnvironment.getApplication() as App).also { Launcher.setUpDevice() }

    /**
     * JUnit runs this after each test, failing ones too.
     */
    @After
    fun stopSync() = app.syncRepository.dispose()
}
