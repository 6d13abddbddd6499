/*
 * Carries one MessagesChanges value as a subclass of the sealed Result type.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class MessagesResult(val changes: MessagesChanges): Result()
