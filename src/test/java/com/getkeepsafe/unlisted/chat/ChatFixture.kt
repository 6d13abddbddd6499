package com.getkeepsafe.unlisted.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.data.user.db.LineEntity

/** Shared by the messaging tests (conversations, chat, choose number, push): a line to text from. */
object ChatFixture {
    /** A new account with one line (named "line 0"), signed in to Firebase. */
    fun newLine(app: App, email: String): LineEntity {
        // The returned number is not used; the line is read back from the database instead.
        UiSteps.accountWithLines(email, 1)
        // Credits are read from Firestore as the signed-in user.
        UiSteps.signInToFirebase()
        // single() fails if the account has more or fewer than one line.
        return io { app.database.userDao().getLines() }.single()
    }

    /** The texts of the shown text views with this id under the view. */
    fun textsOf(view: View, id: Int): List<String> = when {
        // A hidden view hides everything under it, so only shown texts are counted.
        view.visibility != View.VISIBLE -> emptyList()
        view.id == id && view is TextView -> listOf(view.text.toString())
        // Depth first, children in order, so the list follows the screen order.
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /** The shown view that holds a text view with exactly this text (the row to click). */
    fun rowWithText(list: ViewGroup, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { row -> Launcher.texts(row).contains(text) }
}
