/*
 * Presenter for one line's call list. On start it streams that line's calls into the view and
 * turns each sync-ended event into a refresh-finished signal. Its click handlers open the new-call
 * screen or show call details. The current selection is mirrored into a private list, so a
 * context-menu delete acts on the calls chosen at that moment, after which the view's selection
 * and menu are cleared.
 */
package com.getkeepsafe.unlisted.calls

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.calls.provider.CallsProvider
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.util.subscribeInBackground

/**
 * A presenter that displays a list of calls per given line.
 */
class CallsPresenter(private val syncRepository: SyncRepository,
                     private val linesProvider: LinesProvider,
                     private val callsProvider: CallsProvider,
                     private val navigator: Navigator) : Presenter<CallsView>() {

    private val selectedCalls: MutableList<Call> = ArrayList()

    override fun onStart() {
        super.onStart()
        // The line id comes from the view, so no calls load when no view is attached; the sync
        // subscription below is added regardless.
        view?.let {
            disposables.add(subscribeInBackground(callsProvider.getCalls(it.lineId), {
                view?.setCalls(it)
            }))
        }
        disposables.add(subscribeInBackground(
                syncRepository.getSyncEvents().filter{ it == SyncEvent.SYNC_ENDED },
                {
                    view?.refreshFinished()
                }))
    }

    fun refresh() {
        syncRepository.sync()
    }

    fun onNewCallClick() {
        navigator.navigateTo(Screen.NEW_CALL)
    }

    fun onCallClick(call: Call) {
        val contact = call.contact
        // A call whose contact is special does nothing when tapped. A call with no contact or an
        // ordinary one opens the new-call screen prefilled with the other party's number.
        if (contact == null || !contact.isSpecialContact) {
            navigator.navigateTo(
                    NavigationTarget(Screen.NEW_CALL)
                            .withParam(Param.PHONE_NUMBER, call.otherPhoneNumber))
        }
    }

    fun onCallDetailsClick(call: Call) {
        view?.showCallDetails(call)
    }

    fun onSelectionChanged(selection: Set<Call>) {
        selectedCalls.clear()
        // The list is replaced as a whole, so it always equals the latest selection; an empty
        // selection also clears the view and closes the menu.
        selectedCalls += selection
        if (selection.isEmpty()) {
            view?.clearSelection()
            view?.closeContextMenu()
        } else {
            view?.showContextMenu()
        }
    }

    fun onContextMenuClosed() {
        view?.clearSelection()
        selectedCalls.clear()
    }

    fun onDeleteMenuClick() {
        // A copy is passed so that later clearing of selectedCalls cannot change the list being
        // deleted.
        subscribeInBackground(callsProvider.deleteCalls(ArrayList(selectedCalls)))
        view?.apply {
            clearSelection()
            closeContextMenu()
        }
    }
}
