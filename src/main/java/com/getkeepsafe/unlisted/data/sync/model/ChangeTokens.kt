/*
 * Holds one optional change token for each synced stream, and each is null by default.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class ChangeTokens(
        val messages: String? = null,
        val calls: String? = null,
        val voicemails: String? = null,
        val forwarding_lines: String? = null
)
