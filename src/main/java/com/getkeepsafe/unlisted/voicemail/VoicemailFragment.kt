/*
 * Shows one line's voicemails in a list that can be refreshed, multi-selected for deletion, or
 * tapped to open a sliding player panel. onActivityCreated builds the presenter from the app's
 * providers and registers this fragment as its view, then sets up the delete menu and the list;
 * after that the presenter drives the screen through setVoicemails, showPlayer, hidePlayer and the
 * context-menu methods. Row taps read the shared selectionMode flag and the adapter's selection to
 * choose between toggling selection and opening the player. playerPanel and voicemailPlayer hold
 * the one open player, and a new player is only built after the old one is hidden and disposed.
 */
package com.getkeepsafe.unlisted.voicemail

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.getkeepsafe.unlisted.base.ProximityOffActivity
import com.getkeepsafe.unlisted.base.UnlistedFragment
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail
import com.getkeepsafe.unlisted.home.ContextMenuView
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.formatRelativeTime
import com.getkeepsafe.unlisted.util.formatSentTime
import com.getkeepsafe.unlisted.util.toDurationString
import com.getkeepsafe.unlisted.util.FlexContextMenuCallback
import com.getkeepsafe.unlisted.util.LottieHelper
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.getkeepsafe.unlisted.util.setVisible
import com.github.ajalt.flexadapter.FlexAdapter
import com.unlistedmobile.unlisted.R

import kotlinx.android.synthetic.main.fragment_voicemail.view.*
import kotlinx.android.synthetic.main.item_communication.view.*
import kotlinx.android.synthetic.main.layout_voicemail_player.view.*

class VoicemailFragment : UnlistedFragment(), VoicemailView {
  private lateinit var contextMenuCallback: FlexContextMenuCallback
  // Set only when the host context implements ContextMenuView; otherwise it stays null and
  // showContextMenu and closeContextMenu do nothing.
  private var contextMenuView: ContextMenuView? = null
  private lateinit var presenter: VoicemailPresenter
  // The adapter holds the row selection, which the menu title and the click handlers read.
  val adapter = FlexAdapter<Voicemail>()
  private var screenOffWakeLock: PowerManager.WakeLock? = null
  private var playerPanel: SlidingPanel? = null
  private var voicemailPlayer: VoicemailPlayer? = null
  // While false, a tap opens the player. A long press sets it to true, and only clearSelection
  // sets it back to false.
  var selectionMode = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_voicemail, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The menu and row lambdas below call this presenter when the user acts, so it is assigned
    // before they are set up.
    presenter = VoicemailPresenter(
        app.linesProvider,
        app.voicemailsProvider,
        app.syncRepository)
    registerPresenter(presenter, this)

    // getTitle reads the current selection count each time it runs: with 3 rows selected, the
    // plural form for 3 is chosen and 3 is passed as the format argument.
    contextMenuCallback = FlexContextMenuCallback(context!!,
        R.menu.context_delete,
        adapter,
        onClick = { presenter.onDeleteMenuClick() },
        onClose = { presenter.onContextMenuClosed() },
        getTitle = { resources.getQuantityString(R.plurals.items_selected, adapter.selectedItemCount, adapter.selectedItemCount) })

    setupList()

    // The theme's colorPrimary tints both the refresh spinner and the empty-state animation.
    val typedValue = TypedValue()
    activity?.theme?.resolveAttribute(R.attr.colorPrimary, typedValue, true)

    requireView().fragment_voicemails_swipe_to_refresh.setColorSchemeColors(typedValue.data)
    requireView().fragment_voicemails_swipe_to_refresh.setOnRefreshListener { presenter.refresh() }

    val animationView = requireView().findViewById<LottieAnimationView>(R.id.fragment_voicemails_empty_animation)
    LottieHelper.applyLineColorToEmptyStateAnimation(animationView, typedValue.data)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is ContextMenuView) contextMenuView = context
  }

  override fun onDestroy() {
    super.onDestroy()
    // The menu host is dropped in onDestroy, not in onDetach.
    contextMenuView = null
  }

  private fun setupList() {
    // This binder runs for each bound row, and isSelected comes from the adapter's selection for
    // that item.
    adapter.registerSelectable<Voicemail>(R.layout.item_communication) { item, view, isSelected, _ ->
      view.communication_new_indicator.setViewVisibleOrGone(item.isNew)
      view.communication_image_status.setGone()

      // Rows with no contact name show the formatted caller number instead.
      view.communication_text_primary.text = item.contact?.name ?: PhoneNumberUtil.formatPhoneNumber(item.fromNumber)
      view.communication_text_secondary.setGone()

      // A selected row shows the selection icon in place of the avatar.
      if (isSelected) {
        view.communication_image_photo.setImageResource(R.drawable.ic_selected_item)
      } else {
        if (item.contact?.avatar != null) {
          view.communication_image_photo.setImage(item.contact?.avatar!!)
        } else {
          view.communication_image_photo.setImageResource(R.drawable.avatar)
        }
      }

      view.communication_text_time.text = item.recordingTime.formatRelativeTime(context!!)
      view.communication_text_status.text = item.duration.toDurationString(context!!)

      // isSelected here is the value from when this row was bound, so a tap flips the item
      // relative to that state.
      view.setOnClickListener {
        if (selectionMode) {
          if (isSelected) adapter.deselectItem(item)
          else adapter.selectItem(item)
          presenter.onSelectionChanged(adapter.selectedItems())
        } else {
          presenter.showPlayer(item)
        }
      }

      // A long press selects the item and enters selection mode even if it is already active.
      // Returning true consumes the event, so no click follows.
      view.setOnLongClickListener {
        adapter.selectItem(item)
        selectionMode = true
        presenter.onSelectionChanged(adapter.selectedItems())
        true
      }
    }

    requireView().fragment_voicemails_recycler.layoutManager = LinearLayoutManager(context)
    requireView().fragment_voicemails_recycler.adapter = adapter
  }

  override fun getLineId(): Int = arguments?.getInt(LINE_ID) ?: 0

  // Hiding the previous panel first runs that panel's hide callback, which releases its wake lock
  // and turns proximity off. Proximity is then turned back on for the new panel.
  override fun showPlayer(voicemail: Voicemail) {
    playerPanel?.hide()
    voicemailPlayer?.dispose()

    (activity as ProximityOffActivity).proximityEnabled = true

    playerPanel = SlidingPanel.show(R.layout.layout_voicemail_player,
        activity!!.findViewById(android.R.id.content),
        SlidingPanel.Origin.BOTTOM,
        true)

    val panelView = playerPanel!!.view

    if (voicemail.contact?.avatar != null) {
      panelView.voicemail_player_image_portrait.setImage(voicemail.contact?.avatar!!)
    } else {
      panelView.voicemail_player_image_portrait.setImageResource(R.drawable.avatar)
    }

    panelView.voicemail_player_text_name.text = voicemail.contact?.name ?: PhoneNumberUtil.formatPhoneNumber(voicemail.fromNumber)
    panelView.voicemail_player_text_date.text = voicemail.recordingTime.formatSentTime(panelView.context)
    panelView.voicemail_player_progress.setVisible()

    // Every way the panel closes (back, onStop, hidePlayer, or a new showPlayer) goes through this
    // callback, which forgets the panel, frees the player, drops the lock and turns proximity
    // handling back off.
    playerPanel!!.setOnHide {
      playerPanel = null
      voicemailPlayer?.dispose()
      voicemailPlayer = null
      // Releasing an unheld wake lock throws, and the lock is never acquired below Lollipop.
      if (screenOffWakeLock?.isHeld == true) screenOffWakeLock?.release()
      (activity as ProximityOffActivity).proximityEnabled = false
    }

    // voicemail is captured at this point, so markAsHeard is only sent if the item was new when
    // the player opened.
    val playerListener: VoicemailPlayerListener = VoicemailPlayerView(panelView, onHeard = {
      if (voicemail.isNew) {
        presenter.markAsHeard(voicemail.id)
      }
    }, onDeleteButtonClicked = {
      presenter.onDeleteVoicemailClick(voicemail)
    })
    voicemailPlayer = VoicemailPlayer(voicemail,
        playerListener,
        app.downloadRepository,
        app.mediaPlayer,
        context!!.getDir("", Context.MODE_PRIVATE),
        context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    // While the player is open, turn the screen off while something is close to the proximity
    // sensor, for at most ten minutes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
      // The wake lock is tagged with this class's simple name.
      screenOffWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, VoicemailFragment::class.simpleName)
      screenOffWakeLock?.acquire(1000 * 60 * 10L)
    }
  }

  override fun hidePlayer() {
    playerPanel?.hide()
  }

  // Stopping the fragment closes the panel, which runs the hide callback, so audio, the wake lock
  // and proximity handling end with the screen.
  override fun onStop() {
    playerPanel?.hide()
    playerPanel = null
    voicemailPlayer?.dispose()
    voicemailPlayer = null
    super.onStop()
  }

  // Each new list stops the refresh spinner and replaces all rows. An empty list hides the
  // recycler and shows the empty-state panel.
  override fun setVoicemails(voicemails: List<Voicemail>) {
    requireView().fragment_voicemails_swipe_to_refresh.isRefreshing = false
    adapter.resetItems(voicemails)
    if (voicemails.isNotEmpty()) {
      requireView().fragment_voicemails_recycler.setVisible()
      requireView().fragment_voicemails_panel_empty.setGone()
    } else {
      requireView().fragment_voicemails_recycler.setGone()
      requireView().fragment_voicemails_panel_empty.setVisible()
    }
  }

  override fun refreshFinished() {
    requireView().fragment_voicemails_swipe_to_refresh.isRefreshing = false
  }

  // When a player is open, back closes it and consumes the event, so the host does not also handle
  // it.
  override fun onBackPressed(): Boolean {
    return if (playerPanel != null) {
      playerPanel?.hide()
      playerPanel = null
      true
    } else super.onBackPressed()
  }

  override fun showContextMenu() {
    contextMenuView?.showContextMenu(contextMenuCallback)
  }

  override fun closeContextMenu() {
    contextMenuView?.closeContextMenu()
  }

  // After this runs, the next tap on a row opens the player again instead of selecting it.
  override fun clearSelection() {
    selectionMode = false
    adapter.deselectAllItems()
  }

  companion object {
    const val LINE_ID = "LINE_ID"

    /**
     * The line id is stored under LINE_ID, and getLineId reads it back.
     */
    fun newInstance(lineId: Int): VoicemailFragment {
      return VoicemailFragment().apply {
        arguments = Bundle().apply { putInt(LINE_ID, lineId) }
      }
    }
  }
}
