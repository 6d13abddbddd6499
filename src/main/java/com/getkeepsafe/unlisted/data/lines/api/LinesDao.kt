/*
 * Declares local storage access for forwarding numbers and lines, plus updates of a line's
 * settings and greeting URL.
 */
package com.getkeepsafe.unlisted.data.lines.api

import com.getkeepsafe.unlisted.data.lines.db.ForwardingNumberEntity
import com.getkeepsafe.unlisted.data.user.db.LineEntity

interface LinesDao {
    fun getForwardingNumbers(): List<ForwardingNumberEntity>
    fun insertForwardingNumber(number: ForwardingNumberEntity): Long
    fun deleteForwardingNumber(id: Long)
    /**
     * Every setting except notificationType is nullable, so callers may pass null for those.
     */
    fun updateLine(id: Int, description: String?, enabled: Boolean?, forwardToVoicemail: Boolean?, forwardingLineId: Int?, color: String?, notificationType: Int)
    fun getLine(id: Int): LineEntity
    fun updateGreetingUrl(id: Int, url: String?)
}
