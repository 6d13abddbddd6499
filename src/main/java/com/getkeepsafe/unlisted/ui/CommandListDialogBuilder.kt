/*
 * Builds an alert dialog whose rows each run their paired action on tap.
 */
package com.getkeepsafe.unlisted.ui

import android.app.AlertDialog
import android.content.Context

class CommandListDialogBuilder(context: Context) : AlertDialog.Builder(context) {
  fun setItems(items: List<Pair<CharSequence, () -> Unit>>): CommandListDialogBuilder {
    // The snapshot keeps tap indices aligned with the labels if the caller's list later changes.
    val copy = items.toList()

    setItems(copy.map { it.first }.toTypedArray()) { dialog, which ->
      copy[which].second()
      dialog.dismissQuietly()
    }

    return this
  }
}
