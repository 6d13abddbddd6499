/*
 * The response body type of syncCalls; it wraps CallsChanges under the Result base type.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class CallsResult(val changes: CallsChanges) : Result()
