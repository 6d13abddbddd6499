package com.getkeepsafe.unlisted.data.sync.model

/**
 * An object that holds Voicemail Sync Result
 */
data class VoicemailsResult(val changes: VoicemailsChanges): Result()
