/*
 * Lets the colors presenter read the current theme color and line, mark a swatch selected and
 * apply a color.
 */
package com.getkeepsafe.unlisted.settings.colors

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.Line

interface ColorsView : BaseView {
    val themeColor: String?

    val line: Line?

    fun setSelectedColor(color: String)

    fun applyColor(color: String)
}
