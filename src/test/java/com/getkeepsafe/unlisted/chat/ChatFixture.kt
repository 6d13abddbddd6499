package com.getkeepsafe.unlisted.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.atomic.AtomicBoolean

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
        UiSteps.until("the Firebase sign-in") { signedIn.get() }
        val number = app.linesRepository.search("212", "").blockingGet().available_lines.first().phone_number
        // With no package named, the server takes the plan credit the new account holds.
        app.linesRepository.createLine(number, "work", "").blockingAwait()
        UiSteps.sync()
        return io { app.database.userDao().getLines() }.single()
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
