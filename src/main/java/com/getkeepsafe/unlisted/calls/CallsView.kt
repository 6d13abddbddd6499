/*
 * View contract for the calls screen: it supplies the line id the presenter loads and accepts
 * calls, refresh completion, details and selection or context-menu commands.
 */
package com.getkeepsafe.unlisted.calls

import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.domain.calls.model.Call

interface CallsView: BaseView {
    val lineId: Int
    
    fun setCalls(calls: List<Call>)
    fun refreshFinished()
    fun showContextMenu()
    fun closeContextMenu()
    fun clearSelection()
    fun showCallDetails(call: Call)
}
