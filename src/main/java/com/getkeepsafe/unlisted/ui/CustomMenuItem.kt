/*
 * Menu row data: title, optional icon resource and click action; open for subclassing.
 */
package com.getkeepsafe.unlisted.ui

open class CustomMenuItem (
  val title: String,
  val id: Int = 0,
  val iconRes: Int? = null,
  val onClickListener: () -> Unit = {}
)
