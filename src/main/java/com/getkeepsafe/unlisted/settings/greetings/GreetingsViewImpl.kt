/*
 * Runs the greetings settings panel by defining its look as named visual states with animated
 * transitions between them, and forwards user input to the presenter. The constructor wires click
 * and seek listeners to presenter callbacks. It then fills a ViewStates registry: several states
 * copy an earlier one with applyFrom and change a few views. It also installs a listener that
 * keeps the radio buttons in step and registers custom animations for chosen pairs of states. The
 * presenter then drives the screen through showState and the show* methods. isDragging is shared
 * by the seek bar listener and showPlayerState, and each state's base is created before the states
 * that copy it.
 */
package com.getkeepsafe.unlisted.settings.greetings

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.getkeepsafe.unlisted.domain.voicemails.GreetingType
import com.getkeepsafe.unlisted.settings.SettingsActivity
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_DEFAULT
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_DOWNLOADING
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_PLAYER
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_PLAYER_DISABLED
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_PLAYER_PLAYING
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_PLAYER_STOPPED
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_RECORDING
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_RECORDING_COUNTDOWN
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_REVIEW
import com.getkeepsafe.unlisted.settings.greetings.GreetingsPresenter.Companion.STATE_UPLOADING
import com.getkeepsafe.unlisted.ui.AnimatedProperty
import com.getkeepsafe.unlisted.ui.Animation
import com.getkeepsafe.unlisted.ui.RoundProgressBar
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.ui.ViewStates
import com.getkeepsafe.unlisted.util.msToDigitalDurationString
import com.unlistedmobile.unlisted.R

/**
 * activity supplies resources, strings, snackbars and dialogs; slidingPanel is only hidden by
 * close; view is the root searched with findViewById on every access; presenter receives every
 * user action.
 */
class GreetingsViewImpl(
    private val activity: SettingsActivity,
    private val slidingPanel: SlidingPanel,
    private val view: View,
    private val presenter: GreetingsPresenter) : GreetingsView {

    /**
     * Full gap between the play and record buttons, split evenly around their centre: each button
     * is offset by half of it. For example, with 120 px play sits at -60 and record at +60.
     */
    private val buttonsDistance: Float =
        activity.resources.getDimension(R.dimen.greeting_buttons_distance)

    /**
     * Same split as buttonsDistance but for the accept and reject buttons in review: with 160 px,
     * reject goes to -80 and accept to +80.
     */
    private val reviewButtonsDistance: Float =
        activity.resources.getDimension(R.dimen.greeting_review_buttons_distance)

    /**
     * Registry of visual states keyed by int id, plus the animations registered per pair of
     * states.
     */
    private val viewStates: ViewStates

    /**
     * True from onStartTrackingTouch to onStopTrackingTouch. While set, showPlayerState leaves the
     * thumb and elapsed label alone; its total == 0 branch clears it.
     */
    private var isDragging = false

    /**
     * Delegates to the registry instead of keeping a copy, so there is one source for the current
     * state id; it is nullable.
     */
    override val state: Int?
        get() = viewStates.currentStateId

    init {
        // Assigned before any state is created, because every block below registers into this
        // instance.
        this.viewStates = ViewStates()

        // view setup
        view.findViewById<RoundProgressBar>(R.id.greetings_progress_record).progress = 0f
        // Both rows only report which greeting type was tapped; the radio buttons are not set here
        // but by the transition listener once a state is shown.
        view.findViewById<LinearLayout>(R.id.greetings_button_default).setOnClickListener { presenter.onGreetingTypeClick(GreetingType.DEFAULT) }
        view.findViewById<LinearLayout>(R.id.greetings_button_custom).setOnClickListener { presenter.onGreetingTypeClick(GreetingType.CUSTOM) }
        view.findViewById<ImageView>(R.id.greetings_button_record_stop).setOnClickListener { presenter.onRecordStopClick() }
        view.findViewById<FrameLayout>(R.id.greetings_button_record).setOnClickListener { presenter.onRecordButtonClick() }
        // This button and greetings_button_play_review both call the same no-argument presenter
        // method, so nothing from the view tells the two apart.
        view.findViewById<FrameLayout>(R.id.greetings_button_play).setOnClickListener { presenter.onPlayClick() }
        view.findViewById<ImageView>(R.id.greetings_button_pause).setOnClickListener { presenter.onPauseClick() }
        view.findViewById<ImageView>(R.id.greetings_button_accept).setOnClickListener { presenter.onAcceptButtonClick() }
        view.findViewById<ImageView>(R.id.greetings_button_reject).setOnClickListener { presenter.onRejectButtonClick() }
        view.findViewById<ImageView>(R.id.greetings_button_record_cancel).setOnClickListener { presenter.onRecordCancelClick() }
        view.findViewById<FrameLayout>(R.id.greetings_button_play_review).setOnClickListener { presenter.onPlayClick() }
        // Seek progress is in milliseconds, because showPlayerState sets max to the total in ms.
        // While dragging, only the elapsed label follows the thumb; the presenter gets one seek,
        // on release.
        view.findViewById<SeekBar>(R.id.greetings_seekbar_player).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code comes from showPlayerState, which writes the label
                // itself, so only user moves are handled here.
                if (fromUser) {
                    view.findViewById<TextView>(R.id.greetings_text_time_elapsed).text = progress.msToDigitalDurationString()
                }
            }

            // Blocks showPlayerState from moving the thumb back to the playback position mid-drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isDragging = true
            }

            // The flag is cleared before the seek is sent, so the next player update can place the
            // thumb again.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isDragging = false
                presenter.onPlayerSeek(view.findViewById<SeekBar>(R.id.greetings_seekbar_player).progress)
            }
        })

        // states definition
        viewStates.create(STATE_DEFAULT).apply {
            // Each add registers a view in this state. The returned entry's enabled flag keeps the
            // seek bar and the play and record buttons disabled here.
            add(view.findViewById<SeekBar>(R.id.greetings_seekbar_player)).enabled = false
            add(view.findViewById<FrameLayout>(R.id.greetings_button_play)).enabled = false
            add(view.findViewById<FrameLayout>(R.id.greetings_button_record)).enabled = false
            add(view.findViewById<ImageView>(R.id.greetings_image_play))
            add(view.findViewById<ImageView>(R.id.greetings_image_record))
            // STATE_DEFAULT dims both custom panels to 0.7. STATE_CUSTOM brings them back to 1 for
            // every state built on it.
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_top)).setProperty(AnimatedProperty.ALPHA, 0.7f)
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_bottom)).setProperty(AnimatedProperty.ALPHA, 0.7f)
            add(view.findViewById<LinearLayout>(R.id.greetings_layout_seek))
        }

        // Private id 101, outside the presenter's ids; this class uses it only as a base that
        // other states copy with applyFrom.
        viewStates.create(STATE_CUSTOM).apply {
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_top)).setProperty(AnimatedProperty.ALPHA, 1f)
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_bottom)).setProperty(AnimatedProperty.ALPHA, 1f)
        }

        // Base for STATE_PLAYER_STOPPED, STATE_PLAYER_PLAYING and STATE_REVIEW: full-alpha panels
        // plus the seek row with the seek bar disabled.
        viewStates.create(STATE_PLAYER).apply {
            applyFrom(viewStates.getState(STATE_CUSTOM))
            add(view.findViewById<SeekBar>(R.id.greetings_seekbar_player)).enabled = false
            add(view.findViewById<LinearLayout>(R.id.greetings_layout_seek))
        }

        // Enables play and record. onStartTransitionTo resets icon alpha to 1 and places the
        // buttons at ±buttonsDistance/2 when a transition into this state starts.
        viewStates.create(STATE_PLAYER_STOPPED).apply {
            applyFrom(viewStates.getState(STATE_PLAYER))
            add(view.findViewById<FrameLayout>(R.id.greetings_button_play)).enabled = true
            add(view.findViewById<FrameLayout>(R.id.greetings_button_record)).enabled = true
            add(view.findViewById<ImageView>(R.id.greetings_image_play))
            add(view.findViewById<ImageView>(R.id.greetings_image_record))
            onStartTransitionTo = {
                view.findViewById<ImageView>(R.id.greetings_image_play).alpha = 1f
                view.findViewById<ImageView>(R.id.greetings_image_record).alpha = 1f
                view.findViewById<FrameLayout>(R.id.greetings_button_play).translationX = -buttonsDistance / 2f
                view.findViewById<FrameLayout>(R.id.greetings_button_record).translationX = buttonsDistance / 2f
            }
        }

        // get edits an entry already copied from STATE_PLAYER_STOPPED instead of adding one; its
        // result is nullable, and ?. skips the change when it is null.
        viewStates.create(STATE_PLAYER_DISABLED).apply {
            applyFrom(viewStates.getState(STATE_PLAYER_STOPPED))
            get(view.findViewById<FrameLayout>(R.id.greetings_button_play))?.enabled = false
        }

        // Adds the pause button, and flips the seek bar entry inherited from STATE_PLAYER from
        // disabled to enabled, so seeking is only possible while playing.
        viewStates.create(STATE_PLAYER_PLAYING).apply {
            applyFrom(viewStates.getState(STATE_PLAYER))
            add(view.findViewById<ImageView>(R.id.greetings_button_pause))
            get(view.findViewById<SeekBar>(R.id.greetings_seekbar_player))?.enabled = true
        }

        // Shows the shared progress layout and bar on top of the full-alpha custom panels.
        viewStates.create(STATE_DOWNLOADING).apply {
            applyFrom(viewStates.getState(STATE_CUSTOM))
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_top))
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_custom_bottom))
            add(view.findViewById<LinearLayout>(R.id.greetings_layout_uploading))
            add(view.findViewById<ProgressBar>(R.id.greetings_progress_upload))

            // STATE_DOWNLOADING and STATE_UPLOADING share one layout. Only the label text tells
            // downloading apart from uploading.
            onStartTransitionTo = {
                view.findViewById<TextView>(R.id.greetings_text_uploading_label).text = activity.getString(R.string.settings_greetings_downloading)
            }
        }

        // Copies every view entry of STATE_DOWNLOADING; only the label handler differs.
        viewStates.create(STATE_UPLOADING).apply {
            applyFrom(viewStates.getState(STATE_DOWNLOADING))

            // This label handler replaces the one inherited from STATE_DOWNLOADING, so the text
            // reads "uploading".
            onStartTransitionTo = {
                view.findViewById<TextView>(R.id.greetings_text_uploading_label).text = activity.getString(R.string.settings_greetings_uploading)
            }
        }

        // Shows the counter, the progress area and the stop button; the progress ring itself is
        // registered only in STATE_RECORDING_COUNTDOWN.
        viewStates.create(STATE_RECORDING).apply {
            applyFrom(viewStates.getState(STATE_CUSTOM))
            add(view.findViewById<LinearLayout>(R.id.greetings_layout_counter))
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_record_progress))
            add(view.findViewById<ImageView>(R.id.greetings_button_record_stop))
        }

        // onStartTransitionTo empties the ring so a repeated countdown starts from zero.
        // onEndTransitionTo tells the presenter the countdown is ready, then fills the ring from 0
        // to 1 over 3000 ms.
        viewStates.create(STATE_RECORDING_COUNTDOWN).apply {
            applyFrom(viewStates.getState(STATE_CUSTOM))
            add(view.findViewById<LinearLayout>(R.id.greetings_layout_counter))
            add(view.findViewById<FrameLayout>(R.id.greetings_layout_record_progress))
            add(view.findViewById<ImageView>(R.id.greetings_button_record_cancel))
            add(view.findViewById<RoundProgressBar>(R.id.greetings_progress_record))
            onStartTransitionTo = {
                view.findViewById<RoundProgressBar>(R.id.greetings_progress_record).progress = 0f
            }

            onEndTransitionTo = {
                presenter.onRecordCountdownReady()
                view.findViewById<RoundProgressBar>(R.id.greetings_progress_record).animate(0f, 1f, 3000)
            }
        }

        // Builds on STATE_PLAYER with the review play, reject and accept buttons.
        // onStartTransitionTo gives them the same end values that createReviewRecordingAnimation
        // animates to.
        viewStates.create(STATE_REVIEW).apply {
            applyFrom(viewStates.getState(STATE_PLAYER))
            add(view.findViewById<FrameLayout>(R.id.greetings_button_play_review))
            add(view.findViewById<ImageView>(R.id.greetings_button_reject))
            add(view.findViewById<ImageView>(R.id.greetings_button_accept))

            onStartTransitionTo = {
                view.findViewById<ImageView>(R.id.greetings_image_play_review).alpha = 1f

                view.findViewById<ImageView>(R.id.greetings_button_reject).translationX = -reviewButtonsDistance / 2f
                view.findViewById<ImageView>(R.id.greetings_button_accept).translationX = reviewButtonsDistance / 2f
            }
        }

        // The radio selection depends only on the target state. STATE_DEFAULT checks "default",
        // and every other state checks "custom". Keep both assignments so the two buttons never end
        // up checked together.
        val radioSelectionListener = { stateFrom: Int, stateTo: Int ->
            view.findViewById<RadioButton>(R.id.greetings_radio_default).isChecked = stateTo == STATE_DEFAULT
            view.findViewById<RadioButton>(R.id.greetings_radio_custom).isChecked = stateTo != STATE_DEFAULT
            Unit
        }

        // The listener runs on transitions and gets both ids, but the radio selection uses only
        // stateTo.
        viewStates.setTransitionListener(radioSelectionListener)

        // animations
        val showPlayRecordAnimation = Animation().apply {
            // hide top
            onStart().forDuration(200)
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_image_play))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_image_record))

            // separate buttons
            after(100).forDuration(250)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_play), 0f, -buttonsDistance / 2f)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_record), 0f, buttonsDistance / 2f)
                .andThen().forDuration(200)
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_play))
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_record))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_layout_record_progress))
                .fadeIn(view.findViewById<ImageView>(R.id.greetings_button_record_cancel))
        }

        // init() sets the starting values first: buttons at offset 0 and icons at alpha 0. The
        // progress area and cancel button then fade out while play and record fade in over 200 ms,
        // and the buttons spread to ±buttonsDistance/2 over 250 ms.
        val hidePlayRecordAnimation = Animation().apply {
            // set current scenario
            init()
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_play), 0f)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_record), 0f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_play), 0f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_record), 0f)

            // hide progress layout
            onStart().forDuration(200)
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_layout_record_progress))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_record_cancel))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_play))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_record))
                .andThen().forDuration(250)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_play), -buttonsDistance / 2f)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_record), buttonsDistance / 2f)

            // The icons go back to alpha 1 through a separate step scheduled with after(250), not
            // chained to the spread.
            after(250)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_play), 1f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_record), 1f)
        }

        // Accept moves to +buttonsDistance/2 and reject to -buttonsDistance/2, the offsets
        // STATE_PLAYER_STOPPED gives record and play. The review buttons end where those two fade
        // in, after the review play button fades out.
        val cancelReviewAnimation = Animation().apply {
            // merge buttons
            onStart().forDuration(100)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_accept), buttonsDistance / 2f)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_reject), -buttonsDistance / 2f)
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_play_review))
                .andThen().forDuration(100)
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_accept))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_reject))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_record))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_play))
        }

        // The icons fade over 100 ms. From 75 ms the buttons slide from 0 to ±buttonsDistance/2
        // over 150 ms, then fade out over 100 ms as the pause button fades in.
        val interruptPlaybackAnimation = Animation().apply {
            onStart().forDuration(100)
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_image_play))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_image_record))

            after(75).forDuration(150)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_play), 0f, -buttonsDistance / 2f)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_record), 0f, buttonsDistance / 2f)
                .andThen().forDuration(100)
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_play))
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_record))
                .fadeIn(view.findViewById<ImageView>(R.id.greetings_button_pause))
        }

        // Play and record fade in while pause fades out over 100 ms, then the buttons slide from
        // ±buttonsDistance/2 back to 0 over 150 ms.
        val resumePlaybackAnimation = Animation().apply {
            onStart().forDuration(100)
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_play))
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_record))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_pause))
                .andThen().forDuration(150)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_play), -buttonsDistance / 2f, 0f)
                .translateX(view.findViewById<FrameLayout>(R.id.greetings_button_record), buttonsDistance / 2f, 0f)

            // The icon fade-in is its own step scheduled with after(200), so it overlaps the
            // slide.
            after(200).forDuration(100)
                .fadeIn(view.findViewById<ImageView>(R.id.greetings_image_play))
                .fadeIn(view.findViewById<ImageView>(R.id.greetings_image_record))
        }

        // registering animations
        viewStates.forTransition(STATE_PLAYER_STOPPED, STATE_RECORDING_COUNTDOWN).setCustomAnimation(showPlayRecordAnimation).setDelay(350)
        // Entering the countdown from either player state uses showPlayRecordAnimation with a 350
        // ms delay. It fades the icons, slides the buttons from 0 to ±buttonsDistance/2, then
        // swaps them for the progress area and cancel button.
        viewStates.forTransition(STATE_PLAYER_DISABLED, STATE_RECORDING_COUNTDOWN).setCustomAnimation(showPlayRecordAnimation).setDelay(350)
        // Only the pairs registered here get a custom animation; every other pair gets whatever
        // ViewStates does by default.
        viewStates.forTransition(STATE_PLAYER_STOPPED, STATE_PLAYER_PLAYING).setCustomAnimation(interruptPlaybackAnimation)
        viewStates.forTransition(STATE_PLAYER_PLAYING, STATE_PLAYER_STOPPED).setCustomAnimation(resumePlaybackAnimation)

        // Returning from STATE_RECORDING_COUNTDOWN waits 250 ms before the buttons come back.
        viewStates
            .forTransition(STATE_RECORDING_COUNTDOWN, STATE_PLAYER_STOPPED)
            .setCustomAnimation(hidePlayRecordAnimation)
            .setDelay(250)

        // Same reverse animation and delay as the return to STATE_PLAYER_STOPPED.
        viewStates
            .forTransition(STATE_RECORDING_COUNTDOWN, STATE_PLAYER_DISABLED)
            .setCustomAnimation(hidePlayRecordAnimation)
            .setDelay(250)

        // The review animation is built per source state: from recording it fades out the stop
        // button, and from playback it fades out the pause button.
        viewStates
            .forTransition(STATE_RECORDING, STATE_REVIEW)
            .setCustomAnimation(createReviewRecordingAnimation(view.findViewById<ImageView>(R.id.greetings_button_record_stop)))

        viewStates
            .forTransition(STATE_PLAYER_PLAYING, STATE_REVIEW)
            .setCustomAnimation(createReviewRecordingAnimation(view.findViewById<ImageView>(R.id.greetings_button_pause)))

        // Starting playback from review collapses the review buttons and brings in the pause
        // button.
        viewStates
            .forTransition(STATE_REVIEW, STATE_PLAYER_PLAYING)
            .setCustomAnimation(createPlayReviewRecordingAnimation())

        // Cancelling a review uses the same merge animation whether the target is
        // STATE_PLAYER_STOPPED or STATE_PLAYER_DISABLED.
        viewStates
            .forTransition(STATE_REVIEW, STATE_PLAYER_STOPPED)
            .setCustomAnimation(cancelReviewAnimation)

        // Second target of the shared cancel animation, registered separately because each pair is
        // keyed on its own.
        viewStates
            .forTransition(STATE_REVIEW, STATE_PLAYER_DISABLED)
            .setCustomAnimation(cancelReviewAnimation)
    }

    /**
     * Only hides the sliding panel; the current visual state is kept.
     */
    override fun close() {
        slidingPanel.hide()
    }

    /**
     * Takes one of the presenter's state ids and hands it to the registry; any animation
     * registered for the pair of current and target state is chosen there.
     */
    override fun showState(@GreetingsPresenter.Companion.GreetingsViewState state: Int) {
        viewStates.goto(state)
    }

    /**
     * The counter shows current as a plain number, for example 3 gives "3".
     */
    override fun showCountdown(total: Long, current: Long) {
        view.findViewById<TextView>(R.id.greetings_text_counter_label).text = activity.getString(R.string.settings_greetings_recording_in)
        view.findViewById<TextView>(R.id.greetings_text_counter).text = current.toString()
    }

    /**
     * current and limit are whole seconds. For example, with limit 60: current 30 leaves 30 > 15
     * and shows "0:30" under the recording label; current 50 leaves 10 and shows "10" under the
     * limit label.
     */
    override fun showRecordingTimer(current: Long, limit: Long, warning: Boolean) {
        val remaining = limit - current
        // Strict comparison, so exactly 15 seconds left already switches to the remaining-seconds
        // display.
        if (remaining > RECORD_LIMIT_WARNING_SECONDS) {
            view.findViewById<TextView>(R.id.greetings_text_counter_label).text = activity.getString(R.string.settings_greetings_recording)
            // Minutes and zero-padded seconds: 75 gives "1:15", 5 gives "0:05".
            view.findViewById<TextView>(R.id.greetings_text_counter).text = String.format("%d:%02d", current / 60, current % 60)
        } else {
            view.findViewById<TextView>(R.id.greetings_text_counter_label).text = activity.getString(R.string.settings_greetings_recording_limit_in)
            view.findViewById<TextView>(R.id.greetings_text_counter).text = remaining.toString()
        }
    }

    /**
     * Shown through the activity's snackbar helper; the visual state is left as is.
     */
    override fun showUploadError() {
        activity.showSnackbar(activity.getString(R.string.settings_greetings_upload_error))
    }

    /**
     * Same snackbar path as the upload error, with its own message.
     */
    override fun showDownloadError() {
        activity.showSnackbar(activity.getString(R.string.settings_greetings_download_error))
    }

    /**
     * position and total are in milliseconds. A total of 0 means nothing is loaded: it resets both
     * labels, empties and disables the seek bar, and clears the drag flag.
     */
    override fun showPlayerState(position: Int, total: Int) {
        if (total == 0) {
            view.findViewById<TextView>(R.id.greetings_text_time_elapsed).text = "0:00"
            view.findViewById<TextView>(R.id.greetings_text_time_total).text = "-:--"
            // These writes go straight to the widget, outside ViewStates, so the registry's
            // entries are not changed.
            view.findViewById<SeekBar>(R.id.greetings_seekbar_player).progress = 0
            view.findViewById<SeekBar>(R.id.greetings_seekbar_player).isEnabled = false
            isDragging = false
            return
        }

        view.findViewById<TextView>(R.id.greetings_text_time_total).text = total.msToDigitalDurationString()
        // max is set before progress, because SeekBar clamps progress to max: a position of 5000
        // with total 8000 would otherwise be cut down by a smaller earlier max.
        view.findViewById<SeekBar>(R.id.greetings_seekbar_player).max = total

        // Total and max are always refreshed, but the thumb and elapsed label are left to the user
        // while dragging.
        if (!isDragging) {
            view.findViewById<SeekBar>(R.id.greetings_seekbar_player).progress = position
            view.findViewById<TextView>(R.id.greetings_text_time_elapsed).text = position.msToDigitalDurationString()
        }
    }

    /**
     * Only the positive button reaches the presenter; the empty negative handler just lets the
     * dialog dismiss, as AlertDialog buttons do.
     */
    override fun showOverrideConfirmDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.settings_greetings_override_confirm_title)
            .setMessage(R.string.settings_greetings_override_confirm_message)
            .setPositiveButton(R.string.proceed) { _, _ ->
                presenter.onOverrideConfirmClick()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Same shape as the override dialog; confirming calls onRemoveConfirmClick and cancelling does
     * nothing further.
     */
    override fun showRemoveConfirmDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.settings_greetings_remove_confirm_title)
            .setMessage(R.string.settings_greetings_remove_confirm_message)
            .setPositiveButton(R.string.proceed) { _, _ ->
                presenter.onRemoveConfirmClick()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }


    /**
     * init() puts accept and reject at offset 0 and full alpha, and the review icon at alpha 0.
     * Then fadeOutView fades out as the review play button fades in over 100 ms. The buttons then
     * spread to ±reviewButtonsDistance/2 over 250 ms, the end values STATE_REVIEW also sets.
     */
    private fun createReviewRecordingAnimation(fadeOutView: View): Animation {
        return Animation().apply {
            // set current scenario
            init()
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_accept), 0f)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_reject), 0f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_play_review), 0f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_button_accept), 1f)
                .alpha(view.findViewById<ImageView>(R.id.greetings_button_reject), 1f)

            // start animation
            onStart().forDuration(100)
                .fadeOut(fadeOutView)
                .fadeIn(view.findViewById<FrameLayout>(R.id.greetings_button_play_review))
                .andThen().forDuration(250)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_accept), reviewButtonsDistance / 2f)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_reject), -reviewButtonsDistance / 2f)

            // The review icon fades in as its own step scheduled with after(150), overlapping the
            // spread.
            after(150).forDuration(200)
                .alpha(view.findViewById<ImageView>(R.id.greetings_image_play_review), 1f)
        }
    }

    /**
     * Mirrors the review entry: the icon fades out as accept and reject collapse back to offset 0
     * over 150 ms.
     */
    private fun createPlayReviewRecordingAnimation(): Animation {
        return Animation().apply {
            onStart().forDuration(150)
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_image_play_review))
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_accept), 0f)
                .translateX(view.findViewById<ImageView>(R.id.greetings_button_reject), 0f)

            // This step and the next both use after(150), so they are scheduled from the same
            // offset rather than chained.
            after(150).forDuration(50)
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_accept))
                .fadeOut(view.findViewById<ImageView>(R.id.greetings_button_reject))

            // The review play button gives way to pause, which STATE_PLAYER_PLAYING registers.
            after(150).forDuration(250)
                .fadeOut(view.findViewById<FrameLayout>(R.id.greetings_button_play_review))
                .fadeIn(view.findViewById<ImageView>(R.id.greetings_button_pause))
        }
    }

    /**
     * STATE_CUSTOM is the base-only state id. RECORD_LIMIT_WARNING_SECONDS is the seconds left
     * (limit - current) at which showRecordingTimer switches displays.
     */
    companion object {
        private const val STATE_CUSTOM = 101
        private const val RECORD_LIMIT_WARNING_SECONDS = 15L
    }
}
