/*
 * Drives the home screen against the test server: the drawer's lines and credits, switching line
 * and its colour, the add-credits panel, the number onboarding panel, a plan credit that opens
 * later, and the no-lines state. Each test first makes an account through UiSteps, then starts
 * home through the Launcher or Robolectric. Waits go through UiSteps.await and UiSteps.until, and
 * restarts are caught with UiSteps.nextStarted and relaunched. Server traffic is checked by
 * counting entries in TestBackend.log.
 */
package com.getkeepsafe.unlisted.home

import com.getkeepsafe.unlisted.ServerTest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.lines.AddLineActivity
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home: the drawer with the lines and credits, switching line, tabs, add credits, onboarding. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {
    /**
     * Reads the lines inside io, the helper these tests use for provider and database reads.
     */
    private fun lines() = io { app.linesProvider.getLinesSimple().blockingGet() }

    /**
     * Finds the units value inside the given drawer header, so the same row layout is read for
     * texts (drawer_header_texts) or minutes (drawer_header_minutes).
     */
    private fun units(home: MainActivity, header: Int) =
        home.findViewById<View>(header).findViewById<TextView>(R.id.line_textview_units_value).text.toString()

    @Test
    fun drawerListsLinesAndCreditsAndSwitchingLineTakesItsColour() {
        val numbers = UiSteps.accountWithLines("home@example.com", 2)
        val second = lines().single { it.phone_number == numbers[1] }
        // The colour is set and synced before home starts, so the switch below finds "green"
        // already stored for the second line.
        io { app.linesProvider.setLineColor(second, "green").blockingAwait() }
        UiSteps.sync()

        val home = Launcher.start() as MainActivity
        val drawer = home.findViewById<View>(R.id.home_recycler_lines)
        UiSteps.await("both lines in the drawer") { UiSteps.find(drawer, "line 1") }
        assertTrue(Launcher.texts(drawer).containsAll(listOf("line 0", "line 1")))
        assertEquals("line 0", home.findViewById<TextView>(R.id.home_line_name).text.toString())
        // A new account starts with 10 texts and 10 minutes, as the asserts here and in HubTest
        // expect.
        UiSteps.until("the credits") { units(home, R.id.drawer_header_texts) == "10" }
        assertEquals("10", units(home, R.id.drawer_header_minutes))

        // The calls tab, chosen before the switch, is still shown after it.
        UiSteps.click(home.window.decorView, home.getString(R.string.title_calls))
        // Page 1 of the pager is the calls tab.
        assertEquals(1, home.findViewById<ViewPager>(R.id.home_view_pager).currentItem)

        home.findViewById<View>(R.id.home_selected_line).performClick()
        UiSteps.click(drawer, "line 1")
        // Picking another line restarts MainActivity; the new theme and selected line are saved
        // before that restart.
        val next = UiSteps.nextStarted()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(AppTheme.GREEN, app.themeSettings.theme)
        assertEquals(second.id, app.linesProvider.getSelectedLineId())

        // The restart is launched by hand, so the checks below run against the new activity.
        val switched = UiSteps.launch<MainActivity>(next)
        assertEquals("green", switched.themeColor)
        UiSteps.until("the second line shown") { switched.findViewById<TextView>(R.id.home_line_name).text.toString() == "line 1" }
        // The tab index survives the restart, still 1.
        assertEquals(1, switched.findViewById<ViewPager>(R.id.home_view_pager).currentItem)
    }

    @Test
    fun addCreditsPanelShowsCreditsAndAPurchaseIsAnsweredUnpaid() {
        UiSteps.accountWithLines("credits@example.com", 1)
        val home = Launcher.start() as MainActivity
        val root = home.window.decorView

        // The panel opens over the window, so its views are looked up from the decor view, not
        // from the activity.
        home.findViewById<View>(R.id.drawer_button_add_credits).performClick()
        val left = UiSteps.await("the panel") { root.findViewById<TextView>(R.id.add_credits_text_messages_left) }
        UiSteps.until("the credits left") { left.text.contains("10") }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.add_credits_layout_minutes).visibility)

        root.findViewById<View>(R.id.add_credits_button_texts_200).performClick()
        // The purchase fails unpaid: the button is enabled again and the credits stay at 10.
        UiSteps.await("the purchase error") { UiSteps.find(root, home.getString(R.string.purchase_error)) }
        assertTrue(root.findViewById<View>(R.id.add_credits_button_texts_200).isEnabled)
        assertEquals(10, app.userProvider.getCredits().blockingFirst().textCredits)
    }

    @Test
    fun numberOnboardingNamesAndColoursTheLine() {
        val number = UiSteps.accountWithLines("onboard@example.com", 1).single()
        UiSteps.signInToFirebase()
        app.linesProvider.setSelectedLine(lines().single())

        // Built with the onboarding flag set, so the number onboarding panel opens; idling 400 ms
        // lets it show before its buttons are clicked.
        var home = Robolectric.buildActivity(MainActivity::class.java, MainActivity.intent(app, true)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        var root = home.window.decorView
        val next = { root.findViewById<View>(R.id.onboarding_number_button_next).performClick() }
        next()
        // Counts successful line updates in the backend log; comparing against a count taken
        // earlier shows a new update arrived.
        val updates = { TestBackend.log.count { it.startsWith("PUT /lines/update") && it.endsWith("200") } }
        val updatesBefore = updates()
        root.findViewById<EditText>(R.id.onboarding_number_edit_name).setText("Work")
        next()
        UiSteps.until("the new name") { lines().single().description == "Work" }
        // The colour is sent with the line as the panel last saw it: let the rename reach both.
        UiSteps.until("the rename on the server") { updates() > updatesBefore }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val updatesBeforeColour = updates()
        // Colour choices are found by their tag, here "green".
        root.findViewWithTag<View>("green").performClick()
        // The colour is stored here before it is sent: let it reach the server before the restarted
        // panel sends the notification style with the line as it then is.
        UiSteps.until("the colour on the server") { updates() > updatesBeforeColour }

        // The new colour restarts home in it, and the panel goes on at the colour page.
        val restarted = UiSteps.nextStarted()
        // The restart carries an extra so the new activity goes on with onboarding rather than
        // starting over.
        assertTrue(restarted.getBooleanExtra("CONTINUE_WITH_ONBOARDING", false))
        home = UiSteps.launch(restarted)
        assertEquals("green", home.themeColor)
        root = home.window.decorView
        next()
        // Picks the private notification style; the last next() ends onboarding.
        root.findViewById<View>(R.id.onboarding_number_radio_private).performClick()
        next()

        // Syncs on each round, since the welcome message reaches the local database only through a
        // sync.
        UiSteps.until("the welcome message") {
            UiSteps.sync()
            io { app.database.messageDao().getForLine(lines().single().id) }.isNotEmpty()
        }
        val line = lines().single()
        assertEquals(listOf(number, "Work", "green"), listOf(line.phone_number, line.description, line.color))
        assertEquals("PRIVATE", line.notificationType.name)
        // The panel reference is cleared once onboarding ends.
        assertTrue(home.onboardingPanel == null)
    }

    @Test
    fun aLineCreditOpeningLaterIsBoughtInTheStoreWhichAnswersUnpaid() {
        UiSteps.accountWithLines("later@example.com", 1)
        // A deleted line's credit opens again only after a wait.
        io { app.linesProvider.deleteLine(lines().single().id).blockingAwait() }
        UiSteps.sync()
        val home = Launcher.start() as MainActivity
        val hint = home.findViewById<View>(R.id.drawer_hint_credit_available)
        UiSteps.until("the hint of the credit opening later") { hint.visibility == View.VISIBLE }
        // The hint text differs from the plain credit-available hint, since the credit is not open
        // yet.
        assertTrue(home.findViewById<TextView>(R.id.drawer_hint_text).text.toString() != home.getString(R.string.drawer_credit_available_hint))

        hint.performClick()

        UiSteps.await("the purchase error") { UiSteps.find(home.window.decorView, home.getString(R.string.purchase_error)) }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_hint_text).visibility)
        // After the error the progress spinner is hidden and the hint text is back.
        assertEquals(View.GONE, home.findViewById<View>(R.id.drawer_hint_progress).visibility)
        // No credit was opened: the plan still opens later.
        assertTrue(io { app.linesProvider.getPlans().blockingFirst() }.single().next_opening_at!!.after(java.util.Date()))
    }

    @Test
    fun withNoLinesHomeOffersAFirstNumber() {
        UiSteps.accountWithLines("empty@example.com", 0)
        val home = Launcher.start() as MainActivity

        // With no lines, the no-numbers panel takes the place of the pager, and the drawer button
        // reads as adding a first number.
        UiSteps.until("the no-numbers panel") { home.findViewById<View>(R.id.home_panel_no_numbers).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_view_pager).visibility)
        assertEquals(home.getString(R.string.button_add_first_number),
                home.findViewById<TextView>(R.id.drawer_button_add_number).text.toString())

        home.findViewById<View>(R.id.home_button_get_first_number).performClick()
        // The first-number button opens AddLineActivity.
        assertEquals(AddLineActivity::class.java.name, UiSteps.nextStarted().component!!.className)
    }
}
