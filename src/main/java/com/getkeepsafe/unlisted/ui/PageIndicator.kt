/*
 * Shows a row of small dot views in a horizontal LinearLayout, one dot per count. The dot at index
 * selected is opaque and the others sit at 30% alpha. Changing count rebuilds all the dots, while
 * changing selected updates the existing dots with a 200 ms alpha fade.
 */
package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.unlistedmobile.unlisted.R

/**
 * Simple page indicator with dots & fade for selected dot.
 */

class PageIndicator : LinearLayout {
    /**
     * select works from the new index rather than the field, so calling it before storing is fine;
     * setupDots later reads the stored field.
     */
    var selected = 0
        set(selected) {
            select(selected)
            field = selected
        }

    /**
     * Defaults to three dots, which init builds in every constructor.
     */
    var count = 3
        set(count) {
            field = count
            setupDots(count)
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, def: Int) : super(context, attributeSet, def) {
        init()
    }

    private fun init() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setupDots(count)
    }

    private fun setupDots(count: Int) {
        removeAllViews()

        repeat(count) {
            View(context).apply {
                val layoutParams = generateDefaultLayoutParams()

                layoutParams.width = Ui.dp(context, 10)
                layoutParams.height = Ui.dp(context, 10)
                // Only the second and later dots get a start margin, so three dots have two gaps
                // between them.
                layoutParams.marginStart = if (it > 0) Ui.dp(context, 10) else 0

                setLayoutParams(layoutParams)
                setBackgroundResource(R.drawable.page_indicator_dot)
                // Dots are built without animation; if selected is not below count, no dot is
                // highlighted.
                setSelected(this, it == selected, false)

                addView(this)
            }
        }
    }

    private fun select(index: Int) {
        repeat(childCount) {
            setSelected(getChildAt(it), it == index, true)
        }
    }

    /**
     * A fade runs only when the selection state actually changes; when anim is false, the new
     * state and alpha are applied directly.
     */
    private fun setSelected(view: View, selected: Boolean, anim: Boolean) {
        if (anim) {
            if (view.isSelected && !selected) {
                // Deselect
                view.animate()
                        .alpha(0.3f)
                        .setDuration(200)
                        .start()
            } else if (!view.isSelected && selected) {
                // Select
                view.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start()
            }

            view.isSelected = selected
            view.alpha = if (selected) 1.0f else 0.3f
        } else {
            view.isSelected = selected
            view.alpha = if (selected) 1.0f else 0.3f
        }
    }
}
