/*
 * Drives AddLineActivity against the test server: searching an area code, picking a number, and
 * buying it either with the plan credit or in the fake store. search() types into the search field
 * and fires the keyboard's search action; pickNumber() then waits for a matching result, taps it
 * and waits for the purchase panel. On a credit purchase the activity's result is handed back to
 * home by hand, to check that home selects the new line and restarts.
 */
package com.getkeepsafe.unlisted.lines

import com.getkeepsafe.unlisted.ServerTest
import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.cashier.billing.debug.FakeGooglePlayBillingApi
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.domain.lines.model.AddLineMode
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.io
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Add line: search numbers, then buy one with the plan credit or, without one, in the store. */
@RunWith(RobolectricTestRunner::class)
class AddLineTest : ServerTest() {
    /**
     * The search runs on the keyboard's search action, not on each change to the text.
     */
    private fun search(screen: AddLineActivity, text: String) {
        val field = screen.findViewById<EditText>(R.id.add_line_text_search)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Searches the area code and taps the first number found; returns it as shown. */
    private fun pickNumber(screen: AddLineActivity, area: String): String {
        search(screen, area)
        val list = screen.findViewById<RecyclerView>(R.id.add_line_recycler_view)
        // Scans only the rows now laid out and waits until one shows the area code in brackets,
        // e.g. "(212)".
        val first = UiSteps.await("numbers in $area") {
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView?>(R.id.item_line_friendly_name) }
                    .firstOrNull { it != null && it.text.contains("($area)") }
        }
        val shown = first.text.toString()
        UiSteps.click(list, shown)
        // The panel counts as open once its prepay button exists.
        UiSteps.await("the purchase panel") { screen.window.decorView.findViewById<View>(R.id.line_purchase_button_prepay) }
        return shown
    }

    private fun open(email: String, lines: Int): AddLineActivity {
        UiSteps.accountWithLines(email, lines)
        // Opens in ADD mode directly, without going through home.
        return UiSteps.launch(AddLineActivity.intent(app, AddLineMode.ADD))
    }

    @Test
    fun searchAndBuyANumberWithThePlanCreditThenHomeShowsIt() {
        // With no lines, the account still holds its plan credit, so the price reads as using that
        // credit.
        UiSteps.accountWithLines("credit@example.com", 0)
        val home = Launcher.start() as MainActivity
        UiSteps.click(home.window.decorView, home.getString(R.string.button_add_first_number))
        val request = UiSteps.nextStarted()
        val screen = UiSteps.launch<AddLineActivity>(request)
        val shown = pickNumber(screen, "212")
        val panel = screen.window.decorView
        assertEquals(screen.getString(R.string.line_purchase_use_credit),
                panel.findViewById<TextView>(R.id.line_purchase_text_price_prepaid).text.toString())

        panel.findViewById<View>(R.id.line_purchase_button_prepay).performClick()

        // A credit purchase makes the line and finishes the screen with RESULT_OK.
        UiSteps.until("the screen closed") { screen.isFinishing }
        val line = io { app.database.userDao().getLines() }.single()
        assertEquals(shown, line.friendly_name)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Home gets the new line back, selects it and restarts on it with the number onboarding.
        shadowOf(home).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val restarted = UiSteps.nextStarted()
        assertEquals(MainActivity::class.java.name, restarted.component!!.className)
        assertTrue(restarted.getBooleanExtra("START_WITH_ONBOARDING", false))
        assertEquals(line.id, app.linesProvider.getSelectedLineId())
    }

    @Test
    fun withoutACreditTheStoreAnswersUnpaidAndNoLineIsMade() {
        // The fake store is reset so no purchase left over from another test changes the outcome.
        FakeGooglePlayBillingApi.reset()
        val screen = open("nocredit@example.com", 1)
        pickNumber(screen, "415")
        val panel = screen.window.decorView
        // With one line already made, no credit is left and a store price is shown.
        assertFalse(panel.findViewById<TextView>(R.id.line_purchase_text_price_prepaid).text.toString()
                == screen.getString(R.string.line_purchase_use_credit))

        panel.findViewById<View>(R.id.line_purchase_button_prepay).performClick()

        UiSteps.await("the purchase error") { UiSteps.find(panel, screen.getString(R.string.purchase_error)) }
        // After the unpaid answer the buy buttons are shown again and the screen stays open.
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.line_purchase_layout_buttons).visibility)
        assertFalse(screen.isFinishing)
        // After a sync the account still holds just its first line.
        UiSteps.sync()
        assertEquals(1, io { app.database.userDao().getLines() }.size)
    }

    @Test
    fun aSearchTheServerRefusesShowsTheError() {
        val screen = open("badsearch@example.com", 0)
        // Three digits are an area code; none starts with 1.
        search(screen, "123")

        // A refused search shows the error, hides the list and does not leave the spinner showing.
        UiSteps.until("the error") { screen.findViewById<View>(R.id.add_line_error).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.add_line_recycler_view).visibility)
        assertTrue(screen.findViewById<View>(R.id.add_line_progress).visibility != View.VISIBLE)
    }
}
