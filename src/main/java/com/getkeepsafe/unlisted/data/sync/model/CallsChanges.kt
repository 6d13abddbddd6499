/*
 * Changed calls, deleted call ids and a change token that may be null.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class CallsChanges(
        val change_token: String?,
        val updates: List<CallUpdate>,
        val deletions: List<Long>
)
