package com.getkeepsafe.unlisted.data.db

/**
 * List of all the various types of changes that the [ModelUpdates] can have.
 */
enum class ModelChange {
    /**
     * START is never passed to notifyChange; it is only emitted by listenForChanges as the first
     * value.
     */
    START, MESSAGE, MESSAGE_TO_SEND, USER, LINES, PLANS, CALLS, VOICEMAILS, CONVERSATION
}
