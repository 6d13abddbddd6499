/*
 * Adapts ContextMenuCallback to lambdas. The menu is inflated from menuRes, and the prepare,
 * click, close and title calls are each forwarded to the matching constructor function. Only
 * getTitle has no default, so every caller must supply it, while the other callbacks default to
 * doing nothing.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import com.getkeepsafe.unlisted.home.ContextMenuCallback
import com.github.ajalt.flexadapter.FlexAdapter

class FlexContextMenuCallback(
        private val context: Context,
        private val menuRes: Int,
        private val adapter: FlexAdapter<*>,
        private val onClick: (id: Int) -> Unit = {},
        private val onClose: () -> Unit= {},
        private val onPrepare: (Menu) -> Unit = {},
        private val getTitle: () -> String
): ContextMenuCallback {
    // One inflater is built per callback and reused on every onCreateMenu.
    private val menuInflater = MenuInflater(context)

    override fun onCreateMenu(menu: Menu) {
        menuInflater.inflate(menuRes, menu)
    }

    override fun onPrepareMenu(menu: Menu) {
        onPrepare(menu)
    }

    override fun onMenuItemClick(id: Int) {
        onClick(id)

    }

    override fun onClose() {
        onClose.invoke()
    }

    override fun getTitle(): String {
        return getTitle.invoke()
    }
}
