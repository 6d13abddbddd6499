/*
 * Walks the developer settings screen, reached from home's drawer. Adding credits must show a
 * "Success" toast, log a ten-minute grant and be followed by a sync. The crash button must throw
 * through the click, and the switchboard must show its empty state.
 */
package com.getkeepsafe.unlisted.settings.developer

import com.getkeepsafe.unlisted.ServerTest
import android.view.View
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Developer settings, opened from the home drawer: credits granted by the server, crash, switchboard. */
@RunWith(RobolectricTestRunner::class)
class DeveloperSettingsTest : ServerTest() {
    @Test
    fun addCreditsCrashAndSwitchboard() {
        UiSteps.accountWithLines("developer@example.com", 1)
        val home = Launcher.start()
        home.findViewById<View>(R.id.drawer_button_developer_settings).performClick()
        val developer = UiSteps.launch<DeveloperSettingsActivity>(UiSteps.nextStarted())
        developer.findViewById<View>(R.id.settings_button_add_credit_minutes).performClick()
        UiSteps.until("success shown") { ShadowToast.getTextOfLatestToast() == "Success" }
        // The server granted ten more minutes, and the app synced after it.
        assertTrue(TestBackend.log.any { it.endsWith(": +10 minutes") })
        // Compares last positions in the log: the latest sync info request must come after the
        // latest grant entry. The grant is known to be present from the line above.
        UiSteps.until("synced after the grant") { TestBackend.log.indexOfLast { it.startsWith("GET /sync/info") } > TestBackend.log.indexOfLast { it.endsWith(": +10 minutes") } }

        // performClick runs the listener on the test thread, so the exception it throws reaches
        // assertThrows.
        val crash = assertThrows(Exception::class.java) { developer.findViewById<View>(R.id.settings_button_crash).performClick() }
        assertEquals("It's a crash!", crash.message)

        developer.findViewById<View>(R.id.settings_button_switchboard).performClick()
        val switchboard = UiSteps.launch<SwitchboardActivity>(UiSteps.nextStarted())
        // The app defines no experiments: the screen says so.
        assertEquals(View.VISIBLE, switchboard.findViewById<View>(R.id.switchboard_text_empty).visibility)
    }
}
