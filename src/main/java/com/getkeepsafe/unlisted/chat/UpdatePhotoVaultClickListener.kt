/*
 * Click listener for the update-photo-vault panel: marks the shared flag as not dismissed before
 * hiding, so UpdatePhotoVaultDismissAction skips its cancel call, then tells the presenter.
 */
package com.getkeepsafe.unlisted.chat

import android.view.View
import com.getkeepsafe.unlisted.ui.SlidingPanel
import kotlin.jvm.internal.Ref

class UpdatePhotoVaultClickListener(private val panel: SlidingPanel,
                                    private val dismissed: Ref.BooleanRef,
                                    private val activity: ChatActivity) : View.OnClickListener {
  override fun onClick(v: View?) {
    dismissed.element = false
    panel.hide()
    activity.presenter.onUpdatePhotoVaultClick()
  }
}
