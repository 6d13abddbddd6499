/*
 * Registers two kinds of list rows on a FlexAdapter, keyed by the reified class T: a header with a
 * title and optional hint, and an item with a title, optional hint text and optional click action.
 * Each call pairs a layout with a binder lambda that fills the row's TextViews from the captured
 * arguments, ignoring the bound object itself.
 */
package com.getkeepsafe.unlisted.util

import android.view.View
import android.widget.TextView
import com.github.ajalt.flexadapter.FlexAdapter
import com.unlistedmobile.unlisted.R

// A desc of 0 hides the hint line.
inline fun <reified T : Any> FlexAdapter<Any>.registerHeader(
    title: Int,
    desc: Int = 0
) {
    registerType(T::class.java,
        R.layout.item_list_generic_header,
        1,
        0,
        0,
        null,
        { _: T, v: View, _: Int ->
            v.findViewById<TextView>(R.id.item_header_text_title).setText(title)
            // Both branches set visibility, so a reused row never keeps a hint state left by
            // earlier binding.
            if (desc == 0) {
                v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
            } else {
                v.findViewById<TextView>(R.id.item_header_text_hint).setVisible()
                v.findViewById<TextView>(R.id.item_header_text_hint).setText(desc)
            }
        })
}

// A null desc hides the hint line.
inline fun <reified T : Any> FlexAdapter<Any>.registerItem(
    title: Int,
    desc: String? = null,
    noinline onClick: (() -> Unit)? = null
) {
    registerType(T::class.java,
        R.layout.item_list_generic_item_active,
        1,
        0,
        0,
        null,
        { _: T, v: View, _: Int ->
            v.findViewById<TextView>(R.id.item_generic_text_title).setText(title)

            if (desc == null) {
                v.findViewById<TextView>(R.id.item_generic_text_hint).setGone()
            } else {
                v.findViewById<TextView>(R.id.item_generic_text_hint).setVisible()
                v.findViewById<TextView>(R.id.item_generic_text_hint).text = desc
            }

            // The listener is attached even when onClick is null, so the row still accepts clicks
            // but does nothing.
            v.setOnClickListener { onClick?.invoke() }
        })
}
