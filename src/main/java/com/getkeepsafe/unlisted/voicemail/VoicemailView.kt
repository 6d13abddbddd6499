package com.getkeepsafe.unlisted.voicemail

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail

interface VoicemailView : BaseView {
    /**
     * Line whose voicemails the presenter loads on start.
     */
    fun getLineId(): Int

    fun setVoicemails(voicemails: List<Voicemail>)
    /**
     * Called on every SYNC_ENDED, whichever caller started the sync.
     */
    fun refreshFinished()
    fun showPlayer(voicemail: Voicemail)
    /**
     * Called right after the shown voicemail is deleted.
     */
    fun hidePlayer()
    fun showContextMenu()
    fun closeContextMenu()
    fun clearSelection()
}
