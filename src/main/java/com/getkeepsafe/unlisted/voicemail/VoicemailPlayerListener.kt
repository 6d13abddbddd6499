/*
 * Contract between VoicemailPlayer and its UI: the player assigns the nullable callbacks and
 * pushes state through the methods.
 */
package com.getkeepsafe.unlisted.voicemail

interface VoicemailPlayerListener {
    var onPlayButtonClicked: (() -> Unit)?
    var onSeek: ((Int) -> Unit)?
    var onLoudspeakerClicked: (() -> Unit)?
    var onRetryButtonClicked: (() -> Unit)?

    fun setState(isPlaying: Boolean, currentPosMs: Int, totalMs: Int)
    fun setLoudspeakerOn(isOn: Boolean)
    fun setHeard()
    fun showLoading()
    fun showLoadSuccess()
    fun showLoadError()
}
