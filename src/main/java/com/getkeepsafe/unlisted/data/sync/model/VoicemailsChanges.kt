/*
 * Pairs an optional change token with voicemail updates and Long ids under deletions.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class VoicemailsChanges(val change_token: String?, val updates: List<VoicemailUpdate>, val deletions: List<Long>)
