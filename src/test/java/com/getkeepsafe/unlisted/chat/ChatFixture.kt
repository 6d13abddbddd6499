package com.getkeepsafe.unlisted.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.TimeUnit

/** Shared by the messaging tests (conversations, chat, choose number, push): a line to text from. */
object ChatFixture {
    /** Clears the database, signs up a new account, buys a line with its plan credit and syncs. */
    fun newLine(app: App, email: String): LineEntity {
        io { app.database.clearAllTables() } // one database per process
        // The Firebase stand-in is one per process too: sign the last test's account out.
        FirebaseAuth.getInstance().signOut()
        app.userProvider.signup(email).blockingAwait()
        // As the splash screen does: credits are read from Firestore as the signed-in user.
        val signedIn = AtomicBoolean()
        app.userProvider.authenticateFirebase().subscribe { signedIn.set(true) }
        waitFor("the Firebase sign-in") { signedIn.get() }
        val number = app.linesRepository.search("212", "").blockingGet().available_lines.first().phone_number
        // With no package named, the server takes the plan credit the new account holds.
        app.linesRepository.createLine(number, "work", "").blockingAwait()
        sync(app)
        return io { app.database.userDao().getLines() }.single()
    }

    fun awaitEvent(app: App, event: SyncEvent, start: () -> Unit) {
        val done = app.syncRepository.getSyncEvents().filter { it == event }.firstOrError().toFuture()
        start()
        done.get(30, TimeUnit.SECONDS)
    }

    /** One full sync, without leaving the 30 s timer running. */
    fun sync(app: App) = awaitEvent(app, SyncEvent.SYNC_ENDED) { app.syncRepository.sync() }.also { app.syncRepository.stopSync() }

    fun syncOutgoing(app: App) = awaitEvent(app, SyncEvent.SYNC_OUTGOING_ENDED) { app.syncRepository.syncOutgoing() }

    /** Runs the main looper (and frames) until the condition holds, for up to 20 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** The texts of the shown text views with this id under the view. */
    fun textsOf(view: View, id: Int): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /** The shown view that holds a text view with exactly this text (the row to click). */
    fun rowWithText(list: ViewGroup, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { row -> com.getkeepsafe.unlisted.Launcher.texts(row).contains(text) }
}
