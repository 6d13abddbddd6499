/*
 * Binds the voicemail player layout to VoicemailPlayerListener. Button clicks forward to callbacks
 * that the player assigns, and the player's state calls update the icons, time labels, seekbar and
 * which layout is visible. Dragging the seekbar pauses playback through the play callback, seeks
 * on release, then resumes if it was playing. The isDragging flag stops periodic state updates
 * from moving the thumb mid-drag.
 */
package com.getkeepsafe.unlisted.voicemail

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.getkeepsafe.unlisted.util.msToDigitalDurationString
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.unlistedmobile.unlisted.R

class VoicemailPlayerView(private val view: View,
                          private val onHeard: () -> Unit,
                          private val onDeleteButtonClicked: (() -> Unit)? = null) : VoicemailPlayerListener {
    /**
     * Null until a player assigns them and again after its dispose(), so every ?.invoke below
     * ignores clicks in those periods.
     */
    override var onPlayButtonClicked: (() -> Unit)? = null
    override var onSeek: ((Int) -> Unit)? = null
    override var onLoudspeakerClicked: (() -> Unit)? = null
    override var onRetryButtonClicked: (() -> Unit)? = null
    /**
     * Nullable, so the first setState call always differs from it and sets the play/pause icon.
     */
    private var isPlaying: Boolean? = null
    private var isDragging = false
    /**
     * Captured when the drag starts so release knows whether to toggle playback back on.
     */
    private var wasPlayingBeforeDrag = false

    init {
        // Wire up views
        view.findViewById<ImageButton>(R.id.voicemail_player_button_play).setOnClickListener {
            onPlayButtonClicked?.invoke()
        }

        view.findViewById<Button>(R.id.voicemail_player_button_retry).setOnClickListener {
            onRetryButtonClicked?.invoke()
        }

        view.findViewById<ImageButton>(R.id.voicemail_player_button_loud).setOnClickListener {
            onLoudspeakerClicked?.invoke()
        }

        view.findViewById<ImageButton>(R.id.voicemail_player_button_delete).setOnClickListener {
            onDeleteButtonClicked?.invoke()
        }

        view.findViewById<SeekBar>(R.id.voicemail_player_seekbar).setOnSeekBarChangeListener(
                object: SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser)
                            // During a drag, only the label follows the finger. The player is
                            // paused, so no timer ticks refresh it.
                            view.findViewById<TextView>(R.id.voicemail_player_text_time_elapsed).text = progress.msToDigitalDurationString()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        isDragging = true
                        // An unknown state (null) counts as not playing, so no toggle happens
                        // before the first setState.
                        wasPlayingBeforeDrag = isPlaying == true

                        if (wasPlayingBeforeDrag)
                            // Toggles the player to pause for the length of the drag.
                            onPlayButtonClicked?.invoke()
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        isDragging = false
                        // Progress is in milliseconds because setState sets max to totalMs. For
                        // example, with max 30000 and the thumb released at 12000, the player
                        // seeks to 12000 ms.
                        onSeek?.invoke(view.findViewById<SeekBar>(R.id.voicemail_player_seekbar).progress)

                        if (wasPlayingBeforeDrag)
                            // The seek has already happened, so this second toggle resumes
                            // playback at the new position.
                            onPlayButtonClicked?.invoke()
                    }
                })
    }

    /**
     * Each of the three load-state methods leaves exactly one of the progress bar, controls or
     * error layout visible.
     */
    override fun showLoading() {
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_controls).setGone()
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_error).setGone()
        view.findViewById<ProgressBar>(R.id.voicemail_player_progress).setVisible()
    }

    override fun showLoadSuccess() {
        view.findViewById<ProgressBar>(R.id.voicemail_player_progress).setGone()
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_error).setGone()
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_controls).setVisible()
    }

    override fun showLoadError() {
        view.findViewById<ProgressBar>(R.id.voicemail_player_progress).setGone()
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_controls).setGone()
        view.findViewById<LinearLayout>(R.id.voicemail_player_layout_error).setVisible()
    }

    override fun setState(isPlaying: Boolean, currentPosMs: Int, totalMs: Int) {
        // The icon is reloaded only when the playing state flips, not on every 50 ms tick.
        if (this.isPlaying != isPlaying) {
            this.isPlaying = isPlaying

            view.findViewById<ImageButton>(R.id.voicemail_player_button_play)
                    .setImageResource(
                            if (isPlaying) R.drawable.ic_pause_black_24dp
                            else R.drawable.ic_play_arrow_black_24dp)
        }

        val elapsedTimeText = view.findViewById<TextView>(R.id.voicemail_player_text_time_elapsed)
        elapsedTimeText.text = currentPosMs.msToDigitalDurationString()

        val totalTimeText = view.findViewById<TextView>(R.id.voicemail_player_text_time_total)
        totalTimeText.text = totalMs.msToDigitalDurationString()

        // Skipped while dragging so that updates arriving mid-drag do not pull the thumb away from
        // the user's finger.
        if (!isDragging) {
            val seekbar = view.findViewById<SeekBar>(R.id.voicemail_player_seekbar)
            seekbar.max = totalMs
            seekbar.progress = currentPosMs
        }
    }

    override fun setLoudspeakerOn(isOn: Boolean) {
        view.findViewById<ImageButton>(R.id.voicemail_player_button_loud).setImageResource(
                if (isOn) R.drawable.ic_volume_up_black_24dp
                else R.drawable.ic_volume_off_black_24dp)
    }

    override fun setHeard() {
        // The player calls setHeard each time playback starts, so onHeard can run several times
        // for one voicemail.
        onHeard()
    }
}
