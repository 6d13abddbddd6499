/*
 * Contract for a screen that receives a share action and URI strings, then displays lines and a
 * theme color.
 */
package com.getkeepsafe.unlisted.share

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.share.ShareAction

interface ShareView : BaseView {
    val action: ShareAction?
    val uris: ArrayList<String>
    fun showLines(lines: List<Line>)
    fun setThemeColor(color: String)
}
