/*
 * Takes one voicemail through home's voicemail tab. After the server posts it, a pull to refresh
 * lists it as new. Opening it downloads and plays it, which clears the new mark locally and on the
 * server and holds a wake lock. The player's pause, seek, speaker and delete controls are then
 * checked in turn. The shadow media player is told the download's length before home starts, and
 * the test ends with an empty list, the player closed and the wake lock released.
 */
package com.getkeepsafe.unlisted.voicemail

import com.getkeepsafe.unlisted.ServerTest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The voicemail tab of home: a voicemail from the server, its player, heard and delete. */
@RunWith(RobolectricTestRunner::class)
class VoicemailTest : ServerTest() {
    @Test
    fun voicemailPlaysIsMarkedHeardAndDeleted() {
        // Keeps the line's phone number to address the voicemail, and reads its local id for
        // database lookups.
        val number = UiSteps.accountWithLines("voicemail@example.com", 1).single()
        val lineId = io { app.database.userDao().getLines() }.single().id
        // The player downloads here; Robolectric's media player needs to be told the file's length.
        val file = File(app.getDir("", Context.MODE_PRIVATE), "voicemail.wav").absolutePath
        // Registers 8000 ms for the path the download is written to, so the player has a duration
        // and the seek to 5000 below falls inside it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), ShadowMediaPlayer.MediaInfo(8000, 0))
        val home = Launcher.start() as MainActivity
        home.findViewById<AHBottomNavigation>(R.id.home_bottom_bar).setCurrentItem(2)
        // await polls until the voicemail fragment exists and has a view, then returns that view.
        val fragment = UiSteps.await("voicemail tab") { home.supportFragmentManager.fragments.filterIsInstance<VoicemailFragment>().firstOrNull()?.view }
        val list = fragment.findViewById<RecyclerView>(R.id.fragment_voicemails_recycler)
        // The empty panel is shown before any voicemail exists.
        assertEquals(View.VISIBLE, fragment.findViewById<View>(R.id.fragment_voicemails_panel_empty).visibility)

        TestBackend.admin("voicemail", "to_number" to number, "from_number" to "+12125550144", "duration" to "8")
        // Pull to refresh runs the presenter's refresh (a sync).
        val swipe = fragment.findViewById<SwipeRefreshLayout>(R.id.fragment_voicemails_swipe_to_refresh)
        UiSteps.pullToRefresh(swipe)
        // All three conditions must hold at once: the list is visible, it has one row, and the
        // refresh spinner has stopped.
        UiSteps.until("the voicemail listed") { list.visibility == View.VISIBLE && list.childCount == 1 && !swipe.isRefreshing }
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.communication_new_indicator).visibility)

        // Opening it downloads the recording and plays it, which marks it heard here and on the server.
        list.getChildAt(0).performClick()
        val panel = UiSteps.await("the player loaded") {
            // Takes whichever of the controls or the error layout becomes visible first, so a
            // failed download ends the wait too and is reported by the assertion below.
            listOf(R.id.voicemail_player_layout_controls, R.id.voicemail_player_layout_error).mapNotNull { home.findViewById<View>(it) }.firstOrNull { it.visibility == View.VISIBLE }
        }
        assertEquals("download", R.id.voicemail_player_layout_controls, panel.id)
        // The other player buttons are looked up from the panel's root view.
        val player = panel.rootView
        UiSteps.until("playing") { app.mediaPlayer.isPlaying }
        // The open player turns the screen off near the ear.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Heard shows first as isNew cleared in the database, then as a successful request to the
        // server, then as the row's new mark hidden.
        UiSteps.until("heard") { !io { app.database.voicemailsDao().getForLine(lineId) }.single().isNew }
        UiSteps.until("heard on the server") { TestBackend.log.any { it.startsWith("PUT /voicemail/heard") && it.endsWith("-> 200") } }
        UiSteps.until("the new mark gone") { list.getChildAt(0)?.findViewById<View>(R.id.communication_new_indicator)?.visibility == View.GONE }

        // Pause, then seek as the user drags the bar.
        player.findViewById<View>(R.id.voicemail_player_button_play).performClick()
        // Tapping play during playback pauses it.
        assertFalse(app.mediaPlayer.isPlaying)
        val seekBar = player.findViewById<SeekBar>(R.id.voicemail_player_seekbar)
        val seekListener = shadowOf(seekBar).onSeekBarChangeListener
        // Acts out a drag in order: start tracking, set the progress, stop tracking. Idling the
        // main looper lets the listener's work run before the position is checked.
        seekListener.onStartTrackingTouch(seekBar)
        seekBar.progress = 5000
        seekListener.onStopTrackingTouch(seekBar)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5000, app.mediaPlayer.currentPosition)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val speaker = audio.isSpeakerphoneOn
        player.findViewById<View>(R.id.voicemail_player_button_loud).performClick()
        // Compared with the state before the tap, so the check holds whichever way the speaker
        // started.
        assertEquals(!speaker, audio.isSpeakerphoneOn)

        player.findViewById<View>(R.id.voicemail_player_button_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        UiSteps.until("deleted on the server") { TestBackend.log.any { it.startsWith("DELETE /voicemail/delete") && it.endsWith("-> 200") } }
        // Waits for the row to leave the database and for the list to hide.
        UiSteps.until("gone from the list") { io { app.database.voicemailsDao().getForLine(lineId) }.isEmpty() && list.visibility == View.GONE }
        assertEquals(View.VISIBLE, fragment.findViewById<View>(R.id.fragment_voicemails_panel_empty).visibility)
        // The controls are either removed or no longer shown.
        assertTrue(home.findViewById<View>(R.id.voicemail_player_layout_controls) == null || !home.findViewById<View>(R.id.voicemail_player_layout_controls).isShown)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The player closed itself: the next Back reaches home.
        home.onBackPressed()
        // With the player closed, Back goes to home itself and finishes it.
        assertTrue(home.isFinishing)
    }
}
