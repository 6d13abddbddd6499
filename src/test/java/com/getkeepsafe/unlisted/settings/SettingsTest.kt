/*
 * Exercises a line's settings screen end to end. Each test creates an account with one line, taps
 * home's options button to reach settings, then drives taps and text entry there. Results are
 * checked on the screen and against the server's copy of the line, which is read back by syncing
 * and loading the single stored line, and against the backend's request log. Covered are renaming,
 * forwarding modes and numbers, notification style, colour, an unpaid extension purchase, deleting
 * the line, and a custom voicemail greeting that is recorded, uploaded and played back.
 */
package com.getkeepsafe.unlisted.settings

import com.getkeepsafe.unlisted.ServerTest
import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.settings.forwarding.AddForwardingNumberActivity
import com.getkeepsafe.unlisted.util.msToDigitalDurationString
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The line's settings screen, opened from home, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ServerTest() {
    /** A new account with one line, home started and its settings opened. */
    private fun openSettings(email: String): SettingsActivity {
        UiSteps.accountWithLines(email, 1)
        val home = Launcher.start()
        home.findViewById<View>(R.id.home_button_options).performClick()
        // The options tap starts SettingsActivity through an intent; launch builds the activity
        // from that same intent.
        val settings = UiSteps.launch<SettingsActivity>(UiSteps.nextStarted())
        // The line's name is filled in after start, so the test waits for it before tapping
        // anything.
        UiSteps.until("the line shown") { settings.findViewById<TextView>(R.id.settings_line_name).text == "line 0" }
        return settings
    }

    /** The line as the server holds it, after a sync. */
    private fun serverLine(): LineEntity {
        // Syncing first makes the local table match the server; single() fails unless exactly one
        // line is stored.
        UiSteps.sync()
        return io { app.database.userDao().getLines() }.single()
    }

    @Test
    fun renameForwardingAndForwardingNumbers() {
        val settings = openSettings("settings@example.com")

        settings.findViewById<View>(R.id.settings_button_name).performClick()
        settings.findViewById<EditText>(R.id.rename_line_edit_name).setText("Office")
        settings.findViewById<View>(R.id.rename_line_button_done).performClick()
        // Waits for the update request to reach the log before syncing, so the sync reads the new
        // name.
        UiSteps.until("renamed") { TestBackend.log.any { it.startsWith("PUT /lines/update") } }
        assertEquals("Office", serverLine().description)
        UiSteps.until("new name shown") { settings.findViewById<TextView>(R.id.settings_line_name).text == "Office" }

        settings.findViewById<View>(R.id.settings_radio_forwarding_voicemail).performClick()
        // Each radio button changes the server's line: voicemail sets send_calls_to_vm, and
        // disable sets enabled to false.
        UiSteps.until("sent to voicemail") { serverLine().send_calls_to_vm == true }
        settings.findViewById<View>(R.id.settings_radio_forwarding_disable).performClick()
        UiSteps.until("turned off") { serverLine().enabled == false }
        UiSteps.until("off shown") { settings.findViewById<RadioButton>(R.id.settings_radio_forwarding_disable).isChecked }

        settings.findViewById<View>(R.id.settings_button_add_forwarding_number).performClick()
        // The add screen is built from the intent that the settings screen started.
        val add = UiSteps.launch<AddForwardingNumberActivity>(UiSteps.nextStarted())
        add.findViewById<EditText>(R.id.add_forwarding_number_edit_number).setText("+12125550160")
        add.findViewById<EditText>(R.id.add_forwarding_number_edit_description).setText("desk")
        add.findViewById<View>(R.id.add_forwarding_number_button_save).performClick()
        // The add screen finishes once the save succeeds, after which the number appears as one
        // row in the settings list.
        UiSteps.until("saved") { add.isFinishing }
        val numbers = settings.findViewById<LinearLayout>(R.id.settings_forwarding_numbers)
        UiSteps.until("the number listed") { numbers.childCount == 1 }

        // Choosing the number forwards calls to it and turns the line back on.
        numbers.getChildAt(0).performClick()
        // A null forwarding id counts as 0, so the wait ends only when the server holds a positive
        // id.
        UiSteps.until("forwarded") { serverLine().forwarding_line_id ?: 0 > 0 }
        assertEquals(true, serverLine().enabled)
        UiSteps.until("the number shown chosen") { numbers.getChildAt(0).findViewById<RadioButton>(R.id.forwarding_number_radio).isChecked }

        // Its long-press menu deletes it, and the server drops the forwarding.
        numbers.getChildAt(0).performLongClick()
        // The long press registers the row for the context menu, and the delete choice is then
        // passed straight to the activity as a fake menu item.
        settings.onContextItemSelected(RoboMenuItem(R.id.delete))
        UiSteps.until("the number gone") { numbers.childCount == 0 }
        // Null and 0 both pass this check, so the server either cleared the forwarding id or set
        // it to 0.
        assertEquals(0, serverLine().forwarding_line_id ?: 0)
    }

    @Test
    fun colourAndNotificationStyle() {
        val settings = openSettings("settings-style@example.com")

        settings.findViewById<View>(R.id.settings_button_notification_style).performClick()
        settings.findViewById<View>(R.id.notification_style_button_private).performClick()
        UiSteps.until("private notifications") { serverLine().notification_type == 1 }
        UiSteps.until("style shown") {
            settings.findViewById<TextView>(R.id.settings_text_notification_style).text == settings.getString(R.string.settings_notification_style_private)
        }

        settings.findViewById<View>(R.id.settings_button_color).performClick()
        settings.findViewById<View>(R.id.colors_image_green).performClick()
        // The screen restarts in the new theme with the colour panel open.
        val restart = UiSteps.await("settings restarted") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == SettingsActivity::class.java.name }
        }
        assertEquals(SettingsActivity::class.java.name, restart.component?.className)
        // The new instance is asked to open with the colour panel, and the old one has finished.
        assertTrue(restart.getBooleanExtra(SettingsActivity.START_WITH_COLORS_SLIDER, false))
        assertTrue(settings.isFinishing)
        UiSteps.until("green on the server") { serverLine().color == "green" }
    }

    @Test
    fun extendLinePurchaseAnsweredUnpaidChangesNothing() {
        val settings = openSettings("settings-extend@example.com")
        // Read before the purchase, so that it can be compared once the purchase has been
        // answered.
        val expiration = serverLine().expiration_date

        settings.findViewById<View>(R.id.settings_button_extend).performClick()
        val month = settings.findViewById<View>(R.id.extend_number_button_1_month)
        month.performClick()
        // The month button becomes enabled again once the purchase is answered. Its spinner is
        // then hidden, no payment was posted, and the expiration is unchanged.
        UiSteps.until("the purchase answered") { month.isEnabled }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.extend_number_progress_1_month).visibility)
        assertFalse(TestBackend.log.any { it.startsWith("POST /payments") })
        assertEquals(expiration, serverLine().expiration_date)
    }

    @Test
    fun deleteLineRemovesItFromTheServer() {
        val settings = openSettings("settings-delete@example.com")

        settings.findViewById<View>(R.id.settings_button_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UiSteps.until("settings closed") { settings.isFinishing }
        assertTrue(TestBackend.log.any { it.startsWith("DELETE /lines/delete") && it.endsWith("-> 200") })
        // After a sync, no lines are stored locally either.
        UiSteps.sync()
        assertTrue(io { app.database.userDao().getLines() }.isEmpty())
    }

    @Test
    fun customGreetingIsRecordedUploadedAndPlayed() {
        val settings = openSettings("settings-greeting@example.com")
        // Grants the recording and storage permissions up front, so the greeting recorder starts
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A microphone gives 16-bit mono samples at 44.1 kHz; Robolectric's would answer at once.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps as long as size bytes would last at 88200 bytes a second (44100 samples ×
                // 2 bytes); for example, 4410 bytes take 50 ms. It then reports every byte as
                // read.
                Thread.sleep(size * 1000L / 88200)
                return size
            }
        })
        settings.findViewById<View>(R.id.settings_button_voicemail).performClick()
        settings.findViewById<View>(R.id.greetings_button_custom).performClick()
        settings.findViewById<View>(R.id.greetings_button_record).performClick()
        // Recording starts after a three-second countdown; a second of it is kept.
        UiSteps.until("a second recorded") { settings.findViewById<TextView>(R.id.greetings_text_counter).text == "0:01" }
        settings.findViewById<View>(R.id.greetings_button_record_stop).performClick()
        settings.findViewById<View>(R.id.greetings_button_accept).performClick()
        // Matches an upload for any line id that was answered with 200.
        UiSteps.until("uploaded") { TestBackend.log.any { it.matches(Regex("PUT /lines/\\d+/voicemail_greetings -> 200")) } }
        UiSteps.until("the custom greeting shown") {
            settings.findViewById<TextView>(R.id.settings_textview_voicemail).text == settings.getString(R.string.settings_greetings_custom)
        }

        // Play plays the recording, kept as the line's greeting: 44 bytes of header, then 88200 a second.
        val greeting = File(app.getDir("greetings", Context.MODE_PRIVATE), "greetings_${serverLine().id}.wav")
        // The duration in ms is computed from the data bytes: for example, 88244 bytes give (88244
        // − 44) × 1000 / 88200 = 1000 ms, so at least a second is required.
        val length = ((greeting.length() - 44) * 1000 / 88200).toInt()
        assertTrue(length >= 1000)
        // Registers that duration for the file's path, so the shadow player reports it once the
        // file is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting.absolutePath), ShadowMediaPlayer.MediaInfo(length, 0))
        settings.findViewById<View>(R.id.greetings_button_play).performClick()
        // Playback has started once the total-time label shows the same duration, formatted as the
        // app formats it.
        UiSteps.until("playing") { settings.findViewById<TextView>(R.id.greetings_text_time_total).text == length.msToDigitalDurationString() }
    }
}
