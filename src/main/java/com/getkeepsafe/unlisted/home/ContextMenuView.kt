/*
 * Opens, refreshes and closes a context menu driven by a ContextMenuCallback.
 */
package com.getkeepsafe.unlisted.home

interface ContextMenuView {
    fun showContextMenu(callback: ContextMenuCallback)
    fun updateContextMenu()
    fun closeContextMenu()
}
