package com.getkeepsafe.unlisted.util

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that offers each tapped link to a listener before opening it, and shows a
 * custom menu on a long press of the text, at the point that was pressed. The text view consumes
 * its own touches, so without this hook a long press on the text would not reach the row's menu.
 */
class BetterLinkMovementMethod : LinkMovementMethod() {

    fun interface OnLinkClickListener {
        /**
         * Returns true when the click was handled; false lets the link open as usual.
         */
        fun onClick(textView: TextView, text: String): Boolean
    }

    fun interface OnCustomMenuListener {
        /**
         * The offsets are the pressed point, relative to the text view.
         */
        fun onShowMenu(textView: TextView, xOffset: Float, yOffset: Float)
    }

    private var onLinkClickListener: OnLinkClickListener? = null
    private var onCustomMenuListener: OnCustomMenuListener? = null
    private var touchX = 0f
    private var touchY = 0f
    private var menuShown = false

    fun setOnLinkClickListener(listener: OnLinkClickListener): BetterLinkMovementMethod {
        onLinkClickListener = listener
        return this
    }

    fun setOnCustomMenuListener(listener: OnCustomMenuListener): BetterLinkMovementMethod {
        onCustomMenuListener = listener
        return this
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The long-click listener gets no event, so the press point is kept here for the
                // menu.
                touchX = event.x
                touchY = event.y
                // Reset on every press so an earlier menu does not swallow this tap.
                menuShown = false
            }
            MotionEvent.ACTION_UP -> {
                // The press that opened the menu does not also click the link under it.
                if (menuShown) {
                    Selection.removeSelection(buffer)
                    return true
                }
                val link = findLink(widget, buffer, event)
                // Only URLSpan links reach the listener. Other spans, and URLs it declines, fall
                // through to the superclass, which opens them.
                if (link is URLSpan && onLinkClickListener?.onClick(widget, link.url) == true) {
                    Selection.removeSelection(buffer)
                    return true
                }
            }
        }
        // Down and every other action still reach the superclass for its own link handling.
        return super.onTouchEvent(widget, buffer, event)
    }

    private fun onLongClick(textView: TextView): Boolean {
        // With no menu listener, false leaves the long press to the view's own handling.
        val listener = onCustomMenuListener ?: return false
        menuShown = true
        listener.onShowMenu(textView, touchX, touchY)
        return true
    }

    private fun findLink(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        // Before the text has been laid out, no link can be found.
        val layout = widget.layout ?: return null
        // Touch point converted to layout coordinates: padding removed and scroll added.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // Spans covering the character at that offset; the first one wins if several overlap.
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    companion object {
        /**
         * Adds links of the given Linkify kinds to the text view's current text and makes a new
         * instance its movement method. A long press then goes to the custom menu listener instead
         * of the view's context menu.
         */
        @JvmStatic
        fun linkify(linkifyMask: Int, textView: TextView): BetterLinkMovementMethod {
            val method = BetterLinkMovementMethod()
            Linkify.addLinks(textView, linkifyMask)
            // Set after addLinks, which may install a plain LinkMovementMethod of its own.
            textView.movementMethod = method
            // This replaces any long-click listener the view already had.
            textView.setOnLongClickListener { method.onLongClick(textView) }
            return method
        }
    }
}
