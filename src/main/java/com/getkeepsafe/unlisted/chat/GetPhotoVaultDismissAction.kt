package com.getkeepsafe.unlisted.chat

import kotlin.jvm.internal.Ref

class GetPhotoVaultDismissAction(private val dismissed: Ref.BooleanRef,
                                 private val activity: ChatActivity) : () -> Unit {
  /**
   * Runs whenever the panel closes. It always clears the activity's panel reference.
   */
  override fun invoke() {
    // Only counts as a cancel when the panel was closed without its action being clicked
    if (dismissed.element) {
      activity.presenter.onGetPhotoVaultCanceled()
    }
    activity.photoVaultPanel = null
  }
}
