/*
 * Provides a dial-pad widget that inflates a keypad layout into itself and reports every key press
 * to one callback as a DialKey value. The init block wires the click handlers first and then
 * applies optional XML attributes that style the floating action button and hide the close, fab or
 * delete slots. After construction, setKeyListener installs the callback and setKeyVisible toggles
 * individual slots. Every handler goes through keyPressed, so presses made before a listener is
 * set are silently dropped.
 */
package com.getkeepsafe.unlisted.calls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.unlistedmobile.unlisted.R

class DialKeyboardView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int): FrameLayout(context, attributeSet, defStyleAttr) {
    /**
     * Stays null until setKeyListener is called, and keyPressed checks it on each press.
     */
    private var keyListener: ((DialKey) -> Unit)?

    init {
        keyListener = null
        val inflater = LayoutInflater.from(context)
        // Inflating with this as the root attaches the layout as a child and returns this
        // FrameLayout, so lookups on view and on this search the same tree.
        val view = inflater.inflate(R.layout.view_dial_keypad, this)

        // Set on click listeners for each key
        view.findViewById<LinearLayout>(R.id.dial_key_0).setOnClickListener({ keyPressed(DialKey.KEY_0) })
        // A long press on 0 emits KEY_PLUS instead, and returning true consumes the event so KEY_0
        // is not also sent on release.
        view.findViewById<LinearLayout>(R.id.dial_key_0).setOnLongClickListener({ keyPressed(DialKey.KEY_PLUS); true })

        view.findViewById<LinearLayout>(R.id.dial_key_1).setOnClickListener({ keyPressed(DialKey.KEY_1) })
        view.findViewById<LinearLayout>(R.id.dial_key_2).setOnClickListener({ keyPressed(DialKey.KEY_2) })
        view.findViewById<LinearLayout>(R.id.dial_key_3).setOnClickListener({ keyPressed(DialKey.KEY_3) })
        view.findViewById<LinearLayout>(R.id.dial_key_4).setOnClickListener({ keyPressed(DialKey.KEY_4) })
        view.findViewById<LinearLayout>(R.id.dial_key_5).setOnClickListener({ keyPressed(DialKey.KEY_5) })
        view.findViewById<LinearLayout>(R.id.dial_key_6).setOnClickListener({ keyPressed(DialKey.KEY_6) })
        view.findViewById<LinearLayout>(R.id.dial_key_7).setOnClickListener({ keyPressed(DialKey.KEY_7) })
        view.findViewById<LinearLayout>(R.id.dial_key_8).setOnClickListener({ keyPressed(DialKey.KEY_8) })
        view.findViewById<LinearLayout>(R.id.dial_key_9).setOnClickListener({ keyPressed(DialKey.KEY_9) })
        view.findViewById<LinearLayout>(R.id.dial_key_hash).setOnClickListener({ keyPressed(DialKey.KEY_HASH) })
        view.findViewById<LinearLayout>(R.id.dial_key_star).setOnClickListener({ keyPressed(DialKey.KEY_STAR) })
        view.findViewById<LinearLayout>(R.id.dial_key_close).setOnClickListener({ keyPressed(DialKey.KEY_CLOSE) })
        view.findViewById<LinearLayout>(R.id.dial_key_del).setOnClickListener({ keyPressed(DialKey.KEY_DEL) })
        // A long press on delete reports KEY_CLEAR, and returning true keeps the short-press
        // KEY_DEL from also firing.
        view.findViewById<LinearLayout>(R.id.dial_key_del).setOnLongClickListener({ keyPressed(DialKey.KEY_CLEAR); true })
        // The button itself reports KEY_FAB, while its surrounding dial_key_fab container is what
        // the visibility flags hide.
        findViewById<FloatingActionButton>(R.id.dial_fab).setOnClickListener({ keyPressed(DialKey.KEY_FAB) })

        if (attributeSet != null) {
            // A style resource of 0 means only the given attributes and the defStyleAttr theme
            // style are consulted.
            val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.DialKeyboardView, defStyleAttr, 0)

            // Fab icon
            if (attributes.hasValue(R.styleable.DialKeyboardView_dialFabIcon)) {
                // The hasValue guard ensures a drawable is only set when the attribute is present,
                // so the layout's own icon stays otherwise.
                findViewById<FloatingActionButton>(R.id.dial_fab).setImageDrawable(AppCompatResources.getDrawable(context, attributes.getResourceId(R.styleable.DialKeyboardView_dialFabIcon, -1)))
            }

            // Fab background tint
            if (attributes.hasValue(R.styleable.DialKeyboardView_dialFabBackgroundTint)) {
                // ColorStateList.valueOf applies the same single color to every button state.
                findViewById<FloatingActionButton>(R.id.dial_fab).backgroundTintList = ColorStateList.valueOf(attributes.getColor(R.styleable.DialKeyboardView_dialFabBackgroundTint, Color.WHITE))
            }

            // Fab icon tint
            if (attributes.hasValue(R.styleable.DialKeyboardView_dialFabIconTint)) {
                findViewById<FloatingActionButton>(R.id.dial_fab).setColorFilter(attributes.getColor(R.styleable.DialKeyboardView_dialFabIconTint, Color.BLACK))
            }

            // Fab ripple color
            if (attributes.hasValue(R.styleable.DialKeyboardView_dialFabRippleColor)) {
                findViewById<FloatingActionButton>(R.id.dial_fab).rippleColor = attributes.getColor(R.styleable.DialKeyboardView_dialFabRippleColor, Color.WHITE)
            }

            // Key visibility flags
            if (!attributes.getBoolean(R.styleable.DialKeyboardView_dialShowCloseKey, true)) {
                view.findViewById<LinearLayout>(R.id.dial_key_close).visibility = View.INVISIBLE
            }

            if (!attributes.getBoolean(R.styleable.DialKeyboardView_dialShowFabKey, true)) {
                view.findViewById<LinearLayout>(R.id.dial_key_fab).visibility = View.INVISIBLE
            }

            if (!attributes.getBoolean(R.styleable.DialKeyboardView_dialShowDeleteKey, true)) {
                view.findViewById<LinearLayout>(R.id.dial_key_del).visibility = View.INVISIBLE
            }

            // Must run after every attribute read, because it hands the TypedArray back for reuse.
            attributes.recycle()
        }
    }

    /**
     * Layout inflation uses this two-argument form, passing 0 so no theme default style applies.
     */
    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)

    constructor(context: Context): this(context, null, 0)

    fun setKeyListener(listener: (DialKey) -> Unit) {
        keyListener = listener
    }

    fun setKeyVisible(key: DialKey, visible: Boolean) {
        // INVISIBLE rather than GONE keeps the slot's space in the keypad grid.
        val displayState = if(visible) View.VISIBLE else View.INVISIBLE

        // Only these five keys can be toggled, and any other key, such as a digit, falls into the
        // empty branch and is ignored.
        when (key) {
            DialKey.KEY_HASH -> findViewById<LinearLayout>(R.id.dial_key_hash).visibility = displayState
            DialKey.KEY_STAR -> findViewById<LinearLayout>(R.id.dial_key_star).visibility = displayState
            DialKey.KEY_CLOSE -> findViewById<LinearLayout>(R.id.dial_key_close).visibility = displayState
            DialKey.KEY_FAB -> findViewById<LinearLayout>(R.id.dial_key_fab).visibility = displayState
            DialKey.KEY_DEL -> findViewById<LinearLayout>(R.id.dial_key_del).visibility = displayState
            else -> {}
        }
    }

    private fun keyPressed(key: DialKey) {
        // The safe call makes a press a no-op while no listener is installed.
        keyListener?.invoke(key)
    }
}
