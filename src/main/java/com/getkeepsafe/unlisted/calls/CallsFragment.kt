/*
 * Shows the call history of one phone line as a selectable list and passes user actions to a
 * CallsPresenter, which answers through the CallsView methods at the end of the class. The line id
 * travels in the fragment arguments written by newInstance. onActivityCreated builds the
 * presenter, the delete-menu callback, the row binder and the refresh and new-call handlers, so
 * those exist only after it has run. Selection state is split between the selectionMode flag and
 * the FlexAdapter's selected items: a long press starts it, taps toggle rows, and clearSelection
 * resets both. The host activity, when it implements ContextMenuView, shows and closes the delete
 * menu.
 */
package com.getkeepsafe.unlisted.calls

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.getkeepsafe.unlisted.base.UnlistedFragment
import com.getkeepsafe.unlisted.calls.details.CallDetailsDialog
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.home.ContextMenuView
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.util.FlexContextMenuCallback
import com.getkeepsafe.unlisted.util.LottieHelper
import com.getkeepsafe.unlisted.util.formatRelativeTime
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.toDurationString
import com.github.ajalt.flexadapter.FlexAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.unlistedmobile.unlisted.R
import de.hdodenhof.circleimageview.CircleImageView

class CallsFragment : UnlistedFragment(), CallsView {
    private lateinit var presenter: CallsPresenter

    // True while the user is multi-selecting calls after a long press
    var selectionMode: Boolean = false
    /**
     * Set in onAttach only when the host activity implements ContextMenuView, and cleared in
     * onDestroy. While it is null, showContextMenu and closeContextMenu do nothing.
     */
    private var contextMenuView: ContextMenuView? = null
    /**
     * Built in onActivityCreated. If showContextMenu runs before that while a host menu view is
     * present, reading this lateinit throws.
     */
    private lateinit var contextMenuCallback: FlexContextMenuCallback

    /**
     * A single adapter holds both the rows and the selection. The menu title, the click handlers
     * and clearSelection all read or change that same selection.
     */
    val adapter = FlexAdapter<Call>()

    companion object {
        const val LINE_ID = "LINE_ID"

        // The line id goes into the arguments Bundle, which Android restores when it recreates the
        // fragment. The lineId getter reads it back from there.
        fun newInstance(lineId: Int): CallsFragment {
            val fragment = CallsFragment()
            val arguments = Bundle()
            arguments.putInt(LINE_ID, lineId)

            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calls, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The navigator needs an AppCompatActivity, so the presenter is built here, once the host
        // activity is available. The cast throws if the host is some other activity type.
        val navigator: Navigator = UnlistedNavigator(activity as AppCompatActivity)
        presenter = CallsPresenter(app.syncRepository, app.linesProvider, app.callsProvider, navigator)

        registerPresenter(presenter, this)

        // The title is recomputed from the live selection count. For example, with 3 rows
        // selected, getQuantityString picks the plural form and fills in 3. The two lambdas route
        // the delete action and the menu close to the presenter.
        contextMenuCallback = FlexContextMenuCallback(
                context!!,
                R.menu.context_delete,
                adapter,
                { presenter.onDeleteMenuClick() },
                { presenter.onContextMenuClosed() },
                getTitle = {
                    resources.getQuantityString(R.plurals.items_selected,
                            adapter.selectedItemCount,
                            adapter.selectedItemCount
                    )
                }
        )

        setupList()

        requireView().findViewById<FloatingActionButton>(R.id.calls_fab).setOnClickListener {
            presenter.onNewCallClick()
        }

        // The theme's colorPrimary is resolved with references followed, so value.data holds a
        // colour. That colour is then used for the refresh spinner and the empty-state animation.
        val value = TypedValue()
        activity?.theme?.resolveAttribute(R.attr.colorPrimary, value, true)

        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_calls_swipe_to_refresh).setColorSchemeColors(value.data)

        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_calls_swipe_to_refresh).setOnRefreshListener {
            presenter.refresh()
        }

        LottieHelper.applyLineColorToEmptyStateAnimation(requireView().findViewById<LottieAnimationView>(R.id.fragment_calls_empty_animation), value.data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity itself acts as the context-menu host. Any other kind of context leaves
        // contextMenuView unchanged.
        if (context is ContextMenuView) {
            contextMenuView = context
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        contextMenuView = null
    }

    private fun setupList() {
        // The binder runs on every bind, including recycled row views. That is why it sets
        // visibility, images, alpha and listeners on each pass instead of only when they differ
        // from a default.
        adapter.registerSelectable<Call>(
                R.layout.item_communication
        ) { item, v, selected, adapterPosition ->
                    v.findViewById<ImageView>(R.id.communication_new_indicator).setGone()
                    v.findViewById<ImageView>(R.id.communication_image_action).setGone()

                    // The contact name is shown when there is one. Otherwise the formatted phone
                    // number is shown.
                    v.findViewById<TextView>(R.id.communication_text_primary).text =
                            item.contact?.name ?: PhoneNumberUtil.formatPhoneNumber(item.otherPhoneNumber)

                    v.findViewById<TextView>(R.id.communication_text_secondary).setGone()

                    // A selected row shows the selection drawable in place of the avatar. An
                    // unselected row shows the contact's avatar, or the default avatar when there
                    // is none.
                    if (selected) {
                        v.findViewById<CircleImageView>(R.id.communication_image_photo).setImageResource(R.drawable.ic_selected_item)
                    } else {
                        if (item.contact?.avatar != null) {
                            v.findViewById<CircleImageView>(R.id.communication_image_photo).setImage(item.contact?.avatar!!)
                        } else {
                            v.findViewById<CircleImageView>(R.id.communication_image_photo).setImageResource(R.drawable.avatar)
                        }
                    }

                    v.findViewById<TextView>(R.id.communication_text_time).text =
                            item.startTime.formatRelativeTime(context!!)

                    // Both colour schemes are kept as lambdas so each status branch below can
                    // apply one. Each scheme sets the primary text and the status text together.
                    val setBlackColors = {
                        v.findViewById<TextView>(R.id.communication_text_primary)
                                .setTextColor(ContextCompat.getColor(context!!, R.color.black))
                        v.findViewById<TextView>(R.id.communication_text_status)
                                .setTextColor(ContextCompat.getColor(context!!, R.color.black_50))
                    }

                    val setRedColors = {
                        v.findViewById<TextView>(R.id.communication_text_primary)
                                .setTextColor(ContextCompat.getColor(context!!, R.color.red))
                        v.findViewById<TextView>(R.id.communication_text_status)
                                .setTextColor(ContextCompat.getColor(context!!, R.color.red))
                    }

                    // A disabled line overrides the call status. Such rows always read as blocked,
                    // in red. The icon is cleared first, since the row may be a recycled one.
                    v.findViewById<ImageView>(R.id.communication_image_status).setImageDrawable(null)
                    // A disabled line skips the status switch entirely, so a completed call on
                    // such a line still reads as blocked.
                    if (item.lineDisabled) {
                        setRedColors()
                        v.findViewById<TextView>(R.id.communication_text_status)
                                .text = getText(R.string.calls_status_blocked)
                    } else {
                        // Statuses that match none of the branches below set no text or colour
                        // here. For them, only the icon cleared above applies.
                        when (item.status) {
                            Call.Status.COMPLETED -> {
                                setBlackColors()
                                // Only completed calls show a duration. The icon then depends on
                                // whether the call was outgoing or incoming.
                                v.findViewById<TextView>(R.id.communication_text_status)
                                        .text = item.duration.toDurationString(context!!)

                                v.findViewById<ImageView>(R.id.communication_image_status)
                                        .setImageResource(
                                                if (item.outgoing) R.drawable.ic_call_status_outgoing
                                                else R.drawable.ic_call_status_incoming
                                        )
                            }
                            // Voicemail is shown exactly like a missed call, with the same text,
                            // icon and red colours.
                            Call.Status.MISSED,
                            Call.Status.VOICEMAIL -> {
                                setRedColors()

                                v.findViewById<TextView>(R.id.communication_text_status)
                                        .text = getText(R.string.calls_status_missed)
                                v.findViewById<ImageView>(R.id.communication_image_status)
                                        .setImageResource(R.drawable.ic_call_status_missed)
                            }
                            Call.Status.BUSY -> {
                                setRedColors()

                                v.findViewById<TextView>(R.id.communication_text_status)
                                        .text = getText(R.string.calls_status_busy)
                                v.findViewById<ImageView>(R.id.communication_image_status)
                                        .setImageResource(R.drawable.ic_call_status_busy)
                            }
                            else -> {
                            }
                        }
                    }

                    v.findViewById<ImageView>(R.id.communication_button_more)
                            .setVisible()
                    v.findViewById<ImageView>(R.id.communication_button_more)
                            .setOnClickListener {
                                presenter.onCallDetailsClick(item)
                            }

                    // Special contacts are shown at half opacity. Other rows are set back to full
                    // opacity, because a recycled view may still carry the dimmed alpha.
                    if (item.contact?.isSpecialContact == true) {
                        v.alpha = 0.5f
                    } else {
                        v.alpha = 1f
                    }

                    v.setOnClickListener {
                        // The toggle uses the selected value captured when the row was bound.
                        // After toggling, the whole current selection is sent to the presenter.
                        // Outside selection mode, a tap opens the call instead.
                        if (selectionMode) {
                            if (selected) {
                                adapter.deselectItem(item)
                            } else {
                                adapter.selectItem(item)
                            }
                            presenter.onSelectionChanged(adapter.selectedItems())
                        } else {
                            presenter.onCallClick(item)
                        }
                    }
                    // A long press always selects the row and turns on selection mode, even if the
                    // row is already selected. Returning true consumes the event, so no click
                    // follows.
                    v.setOnLongClickListener {
                        adapter.selectItem(item)
                        selectionMode = true
                        presenter.onSelectionChanged(adapter.selectedItems())
                        true
                    }
        }

        requireView().findViewById<RecyclerView>(R.id.fragment_calls_recycler).run {
            layoutManager = LinearLayoutManager(this@CallsFragment.context)
            // The qualified name is needed because inside run, a bare adapter would refer to the
            // RecyclerView's own adapter property.
            adapter = this@CallsFragment.adapter
        }
    }

    /**
     * Falls back to 0 when the fragment has no arguments Bundle.
     */
    override val lineId get() = arguments?.getInt(LINE_ID) ?: 0

    override fun setCalls(calls: List<Call>) {
        // Any delivery of calls stops the refresh spinner, whether or not a pull-to-refresh
        // triggered it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_calls_swipe_to_refresh).isRefreshing = false

        // The whole list is replaced with the new calls on each delivery.
        adapter.resetItems(calls)

        // An empty result hides the list and shows the empty panel. A non-empty result does the
        // reverse, so the two are never visible together.
        if (calls.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.fragment_calls_recycler).setVisible()
            requireView().findViewById<LinearLayout>(R.id.fragment_calls_panel_empty).setGone()
        } else {
            requireView().findViewById<RecyclerView>(R.id.fragment_calls_recycler).setGone()
            requireView().findViewById<LinearLayout>(R.id.fragment_calls_panel_empty).setVisible()
        }
    }

    /**
     * Lets the presenter stop the spinner when a refresh ends without delivering new calls.
     */
    override fun refreshFinished() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_calls_swipe_to_refresh).isRefreshing = false
    }

    override fun showContextMenu() {
        contextMenuView?.showContextMenu(contextMenuCallback)
    }

    override fun closeContextMenu() {
        contextMenuView?.closeContextMenu()
    }

    /**
     * Both parts of the selection state are reset together. This way, the next tap opens a call
     * instead of toggling a row.
     */
    override fun clearSelection() {
        selectionMode = false
        adapter.deselectAllItems()
    }

    override fun showCallDetails(call: Call) {
        // The dialog is shown through the parent fragment manager under CallDetailsDialog.TAG.
        CallDetailsDialog
                .newInstance(call)
                .show(parentFragmentManager, CallDetailsDialog.TAG)
    }
}
