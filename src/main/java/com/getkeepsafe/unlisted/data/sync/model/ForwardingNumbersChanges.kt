/*
 * Pairs updated forwarding numbers and deleted ids with a nullable change token.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class ForwardingNumbersChanges(
        val change_token: String?,
        val updates: List<ForwardingNumberUpdate>,
        val deletions: List<Long>)
