package com.getkeepsafe.unlisted

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.getkeepsafe.unlisted.data.lines.api.LinesApi
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Steps the screen tests share: wait on the main looper, follow started screens, click by text. */
object UiSteps {
    /**
     * Looked up on each use rather than cached.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    /** Idles the main looper (where io results are posted) until [value] gives non-null, at most 20 s. */
    fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // Advances the main looper clock 50 ms, then the sleep lets io threads run in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            // value is tried once more after the deadline before giving up.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun until(what: String, condition: () -> Boolean) {
        // Maps false to null so await keeps waiting.
        await(what) { if (condition()) true else null }
    }

    /** The next screen the app starts; the system's permission requests are passed over. */
    fun nextStarted(): Intent = await("a started activity") {
        // Permission requests are taken off the queue and dropped; the wait goes on for the next
        // screen.
        shadowOf(app).nextStartedActivity?.takeIf { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> launch(intent: Intent): A =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()

    /** The shown text view whose text is [text], if any. */
    fun find(root: View, text: String): TextView? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        // Depth-first; the first match in child order wins.
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Clicks the shown view with this text, or the nearest ancestor that takes clicks. */
    fun click(root: View, text: String) {
        var view: View = await("\"$text\" shown") { find(root, text) }
        // Climbs to the nearest ancestor with a click listener, such as a row around the text.
        // With none, the root is clicked.
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A pull on the list, as the widget reports it: its own listener runs the screen's refresh. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        // Set first, as the widget does before calling its listener. The listener is read by
        // reflection from a private field with no getter.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** A new account (signed up through the app) with [count] lines, synced into the database. */
    fun accountWithLines(email: String, count: Int): List<String> {
        io { app.database.clearAllTables() } // one database per process
        // The Firebase stand-in is one per process too: sign the last test's account out.
        FirebaseAuth.getInstance().signOut()
        app.userProvider.signup(email).blockingAwait()
        val numbers = (0 until count).map { i ->
            // The account holds one line credit; each further line needs another.
            if (i > 0) app.retrofit.create(LinesApi::class.java).addEmployeeCredit().blockingFirst()
            // The first number offered for area code 212.
            val number = app.linesRepository.search("212", "").blockingGet().available_lines.first().phone_number
            app.linesRepository.createLine(number, "line $i", "").blockingAwait()
            number
        }
        // The lines are in the database before they are returned.
        sync()
        return numbers
    }

    /** As the splash screen does: signs in to Firebase, whose stand-in answers on the main looper. */
    fun signInToFirebase() {
        val signedIn = AtomicBoolean()
        app.userProvider.authenticateFirebase().subscribe { signedIn.set(true) }
        // The answer comes on the main looper, so this wait idles it.
        until("the Firebase sign-in") { signedIn.get() }
    }

    /** Runs [start] and waits for the sync repository to report [event]. */
    fun awaitEvent(event: SyncEvent, start: () -> Unit) {
        // Subscribed before start runs, so an event emitted during start is not missed; get throws
        // after 30 s.
        val done = app.syncRepository.getSyncEvents().filter { it == event }.firstOrError().toFuture()
        start()
        done.get(30, TimeUnit.SECONDS)
    }

    /** One full sync, without leaving the 30 s timer running. */
    fun sync() = awaitEvent(SyncEvent.SYNC_ENDED) { app.syncRepository.sync() }.also { app.syncRepository.stopSync() }

    fun syncOutgoing() = awaitEvent(SyncEvent.SYNC_OUTGOING_ENDED) { app.syncRepository.syncOutgoing() }
}
