/*
 * Lists the lifecycle states a CallEvent reports, from pending through ended, failed, canceled or
 * rejected.
 */
package com.getkeepsafe.unlisted.domain.calls.model

enum class CallStatus {
    PENDING,
    STARTING,
    ONGOING,
    ENDED,
    FAILED,
    CANCELED,
    REJECTED
}
