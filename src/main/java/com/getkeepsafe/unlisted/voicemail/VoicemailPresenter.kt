package com.getkeepsafe.unlisted.voicemail

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

/**
 * A presenter that displays the voicemails of a given line and plays, marks and deletes them.
 */
class VoicemailPresenter(private val linesProvider: LinesProvider,
                         private val voicemailsProvider: VoicemailsProvider,
                         private val syncRepository: SyncRepository) : Presenter<VoicemailView>() {

    /**
     * A copy of the view's current selection, read when delete is chosen from the menu.
     */
    private val selectedVoicemails: MutableList<Voicemail> = ArrayList()

    override fun onStart() {
        super.onStart()
        // Voicemails load only while a view is attached, since the line id comes from the view.
        view?.let {
            // The line id is read once per start. Results go through view?, so they are dropped
            // while no view is attached.
            disposables.add(voicemailsProvider.getVoicemails(it.getLineId()).subscribeInBackground { voicemails ->
                view?.setVoicemails(voicemails)
            })
        }
        // Only SYNC_ENDED ends the refresh indicator; other sync events are ignored.
        disposables.add(syncRepository.getSyncEvents()
                .filter { it == SyncEvent.SYNC_ENDED }
                .subscribeInBackground {
                    view?.refreshFinished()
                })
    }

    fun refresh() {
        // Completion arrives through the SYNC_ENDED subscription made in onStart.
        syncRepository.sync()
    }

    fun showPlayer(voicemail: Voicemail) {
        view?.showPlayer(voicemail)
    }

    /**
     * The local copy is marked at once; the server call is not tied to the presenter's lifecycle.
     */
    fun markAsHeard(id: Long) {
        voicemailsProvider.markAsHeard(id).subscribeInBackground()
    }

    fun onDeleteVoicemailClick(voicemail: Voicemail) {
        // The deletion is not added to disposables, and the player is hidden without waiting for
        // it.
        voicemailsProvider.deleteVoicemails(listOf(voicemail)).subscribeInBackground()
        view?.hidePlayer()
    }

    fun onSelectionChanged(selection: Set<Voicemail>) {
        // Replaces the held selection wholesale so it always mirrors the view's latest set; an
        // empty set also closes the menu.
        selectedVoicemails.clear()
        selectedVoicemails += selection
        if (selection.isEmpty()) {
            view?.clearSelection()
            view?.closeContextMenu()
        } else {
            view?.showContextMenu()
        }
    }

    fun onContextMenuClosed() {
        // However the menu closes, the selection is dropped on both sides.
        view?.clearSelection()
        selectedVoicemails.clear()
    }

    fun onDeleteMenuClick() {
        // A copy is passed so clearing the selection below cannot alter the list being deleted.
        voicemailsProvider.deleteVoicemails(ArrayList(selectedVoicemails)).subscribeInBackground()
        view?.apply {
            clearSelection()
            closeContextMenu()
        }
    }
}
