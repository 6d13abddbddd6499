/*
 * Groups the ViewStateItems that make up one view state under an id, together with callbacks for
 * transitions into that state. Items are matched to views by equality, and applyFrom appends
 * copies of another state's items and takes over its callbacks.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View

class ViewState(val id: Int) {
    private val views: MutableList<ViewStateItem> = mutableListOf()

    var onStartTransitionTo: (() -> Unit)? = null
    var onEndTransitionTo: (() -> Unit)? = null

    val items: List<ViewStateItem> get() = views

    fun add(view: View): ViewStateItem {
        val item = ViewStateItem(view)
        views.add(item)
        return item
    }

    /**
     * Returns the first matching item. add() doesn't check for duplicates, while remove() drops
     * every match.
     */
    operator fun get(view: View): ViewStateItem? {
        return views.firstOrNull { it.view == view }
    }

    fun remove(view: View): Boolean {
        return views.removeAll { it.view == view }
    }

    fun forEachView(action: (View) -> Unit) {
        views.forEach { action(it.view) }
    }

    fun containsView(view: View): Boolean {
        return views.any { it.view == view }
    }

    /**
     * Appends rather than replaces, so existing items stay. A null argument adds nothing and
     * clears both callbacks.
     */
    fun applyFrom(viewState: ViewState?) {
        views.addAll(viewState?.items?.map { it.copy() } ?: emptyList())
        onStartTransitionTo = viewState?.onStartTransitionTo
        onEndTransitionTo = viewState?.onEndTransitionTo
    }
}
