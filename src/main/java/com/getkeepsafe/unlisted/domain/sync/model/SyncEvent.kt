/*
 * Lists the start and end events for a full sync and an outgoing sync.
 */
package com.getkeepsafe.unlisted.domain.sync.model

enum class SyncEvent {
    SYNC_STARTED,
    SYNC_ENDED,

    SYNC_OUTGOING_STARTED,
    SYNC_OUTGOING_ENDED
}
