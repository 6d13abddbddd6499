package com.getkeepsafe.unlisted

import backend.BackendServer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The backend stand-in on a port of its own, with the app's `unlisted.server` setting pointed at
 * it; start it in a test class's @BeforeClass and stop it in its @AfterClass.
 */
object TestBackend {
    val log = CopyOnWriteArrayList<String>()
    private lateinit var server: BackendServer

    fun start() {
        // Port 0 lets the system pick a free port, which port() reports. Server threads append to
        // the log while tests read it, hence the copy-on-write list.
        server = BackendServer.start(0) { log.add(it) }
        // Ends with "/" because a Retrofit base URL must.
        System.setProperty("unlisted.server", "http://127.0.0.1:${server.port()}/")
    }

    fun stop() {
        server.stop()
        // Cleared so a later class without a server does not reach a closed port.
        System.clearProperty("unlisted.server")
    }

    /** The last access code the server sent to this address, from its log. */
    fun accessCode(email: String): String =
        log.mapNotNull { Regex("access code for ${Regex.escape(email)}: (\\d+)").find(it) }.last().groupValues[1]

    /** Hands the server what a carrier would, e.g. `admin("incoming_text", "to_number" to ...)`. */
    fun admin(route: String, vararg fields: Pair<String, String>) {
        val connection = URL("http://127.0.0.1:${server.port()}/admin/$route").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }.toByteArray())
        }
        // Reading responseCode performs the request; any status but 200 fails the step.
        check(connection.responseCode == 200) { "admin $route: ${connection.responseCode}" }
    }
}

/** Room refuses the main thread, which is the test's: runs a database call on the io scheduler. */
fun <T> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()
