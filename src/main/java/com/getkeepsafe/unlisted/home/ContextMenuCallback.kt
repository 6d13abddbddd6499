/*
 * Receives a context menu's creation, refresh, item clicks, closing and title requests.
 */
package com.getkeepsafe.unlisted.home

import android.view.Menu

interface ContextMenuCallback {
    fun onCreateMenu(menu: Menu)

    fun onPrepareMenu(menu: Menu)

    fun onMenuItemClick(id: Int)

    fun onClose()

    fun getTitle(): String
}
