package com.getkeepsafe.unlisted.data.sync.repository

private const val SYNCED_KEY = "SYNCED_KEY"

/**
 * Each key stores the sync token for one data type, so keys must stay distinct.
 */
private const val CALLS_TOKEN_KEY = "CALLS_TOKEN_KEY"
private const val MESSAGES_TOKEN_KEY = "MESSAGES_TOKEN_KEY"
private const val VOICEMAILS_TOKEN_KEY = "VOICEMAILS_TOKEN_KEY"
private const val FORWARDING_LINES_TOKEN_KEY = "FORWARDING_LINES_TOKEN_KEY"
