/*
 * Pairs updated messages and deleted message ids with a nullable change token.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class MessagesChanges(
        val change_token: String?,
        val updates: List<MessageUpdate>,
        val deletions: List<Long>)
