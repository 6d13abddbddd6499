package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.view.View

/**
 * Items are kept in the order they were added.
 */
class CustomMenu(private val context: Context) {
  val items = arrayListOf<CustomMenuItem>()
  var onClose: () -> Unit = {}

  /**
   * The string resource is resolved right away with this menu's context.
   */
  fun add(titleRes: Int, listener: () -> Unit) = add(context.getString(titleRes), listener)

  fun add(title: String, listener: () -> Unit) {
    items.add(CustomMenuItem(
      title = title,
      onClickListener = listener
    ))
  }

  fun add(titleRes: Int, iconRes: Int, listener: () -> Unit) = add(context.getString(titleRes), iconRes, listener)

  fun add(title: String, iconRes: Int, listener: () -> Unit) {
    items.add(CustomMenuItem(
      title = title,
      iconRes = iconRes,
      onClickListener = listener
    ))
  }

  /**
   * The click listener comes before the create listener here, while the item takes them the other
   * way round.
   */
  fun addCustom(
    layoutRes: Int,
    onClickListener: () -> Unit,
    onCreateListener: (View) -> Unit = {}
  ) {
    items.add(CustomViewMenuItem(
      layoutRes,
      onCreateListener,
      onClickListener
    ))
  }
}
