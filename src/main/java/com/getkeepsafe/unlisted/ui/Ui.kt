/*
 * Stateless helpers that convert dp to pixels, read colors, plurals and theme attributes, and size
 * layouts from the screen width in dp. screenDpWidth feeds both isDisplayWide and
 * getScreenColumnCount, which compare it with the dp thresholds declared at the top.
 */
package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

object Ui {
    // Minimum size of column in small multi-column grid view
    val MIN_SMALL_COLUMN_WIDTH_DP = 115
    // Minimum size of column in large multi-column grid view
    val MIN_LARGE_COLUMN_WIDTH_DP = 175
    // Screens at least this wide (in dp) are considered wide
    val MIN_WIDE_SCREEN_DP = 400

    /**
     * toInt truncates the result, so 1 dp at density 1.5 gives 1 pixel.
     */
    fun dp(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    fun color(context: Context, @ColorRes res: Int): Int {
        return ContextCompat.getColor(context, res)
    }

    fun plural(context: Context, @StringRes string: Int, quantity: Int, vararg args: Any): String {
        return context.resources.getQuantityString(string, quantity, *args)
    }

    /**
     * Resolves the attribute with references followed and returns the data. When the context has
     * no theme, it returns a fixed fallback constant instead.
     */
    fun themeAttribute(context: Context, attr: Int): Int {
        return context.theme?.let {
            val value = TypedValue()
            it.resolveAttribute(attr, value, true)
            value.data
        } ?: 0xDEADBEEF.toInt()
    }

    fun isDisplayWide(context: Context): Boolean {
        return screenDpWidth(context) >= MIN_WIDE_SCREEN_DP
    }

    /**
     * Uses the configuration's dp width when that is positive. Otherwise it divides the pixel
     * width by the density, so 1080 px at density 3 gives 360 dp.
     */
    fun screenDpWidth(context: Context): Float {
        val configuration = context.resources.configuration
        if (configuration.screenWidthDp > 0) {
            return configuration.screenWidthDp.toFloat()
        }

        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.widthPixels / displayMetrics.density
    }

    fun screenDpHeight(context: Context): Float {
        val configuration = context.resources.configuration
        if (configuration.screenHeightDp > 0) {
            return configuration.screenHeightDp.toFloat()
        }

        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels / displayMetrics.density
    }

    /**
     * A screen narrower than one and a half minimum columns gets 1 column. Otherwise the width is
     * divided by the minimum and truncated, with a floor of 2. With 115 dp columns, 160 dp gives
     * 1, 200 dp gives 2 and 360 dp gives 3.
     */
    fun getScreenColumnCount(context: Context, minColumnWidthDp: Int): Int {
        val screenDpWidth = screenDpWidth(context)
        return if (screenDpWidth < minColumnWidthDp * 1.5) 1
        else Math.max(2F, screenDpWidth / minColumnWidthDp).toInt()
    }
}
