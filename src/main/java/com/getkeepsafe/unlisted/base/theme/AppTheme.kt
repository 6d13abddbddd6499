/*
 * Lists the selectable colour themes, pairing each with a title string, a colour resource and a
 * style resource, and maps a stored title back to its theme.
 */
package com.getkeepsafe.unlisted.base.theme

import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import com.unlistedmobile.unlisted.R

enum class AppTheme(val title: String, @ColorRes val color: Int, @StyleRes val theme: Int) {
    /**
     * DEFAULT shares the title "violet" with VIOLET and is declared first, so fromColor("violet")
     * returns DEFAULT.
     */
    DEFAULT("violet", R.color.colorPrimary, R.style.Color_Default),
    PURPLE("purple", R.color.line_purple, R.style.Color_Purple),
    VIOLET("violet", R.color.line_violet, R.style.Color_Violet),
    BLUE("blue", R.color.line_blue, R.style.Color_Blue),
    LIGHT_BLUE("light_blue", R.color.line_light_blue, R.style.Color_Light_blue),
    GREEN("green", R.color.line_green, R.style.Color_Green),
    GOLD("gold", R.color.line_gold, R.style.Color_Gold),
    ORANGE("orange", R.color.line_orange, R.style.Color_Orange),
    PINK("pink", R.color.line_pink, R.style.Color_Pink),
    BROWN("brown", R.color.line_brown, R.style.Color_Brown),
    BLACK("black", R.color.line_black, R.style.Color_Black);

    companion object {
        /**
         * Scans in declaration order and returns the first theme whose title matches; a title with
         * no match yields DEFAULT.
         */
        fun fromColor(color: String): AppTheme {
            values().forEach { theme ->
                if (theme.title == color) {
                    return theme
                }
            }
            return DEFAULT
        }
    }
}
