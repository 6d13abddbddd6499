/*
 * Click listener that only hides the given SlidingPanel, whatever view was clicked.
 */
package com.getkeepsafe.unlisted.chat

import android.view.View
import com.getkeepsafe.unlisted.ui.SlidingPanel

class ClosePanelClickListener(private val panel: SlidingPanel) : View.OnClickListener {
  override fun onClick(v: View?) {
    panel.hide()
  }
}
