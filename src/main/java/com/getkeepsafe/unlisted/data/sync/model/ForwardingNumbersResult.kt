/*
 * Wraps a ForwardingNumbersChanges as a Result subclass with value equality.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class ForwardingNumbersResult(
        val changes: ForwardingNumbersChanges) : Result()
