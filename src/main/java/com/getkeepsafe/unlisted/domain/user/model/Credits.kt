/*
 * Holds the counts of text credits and call credits.
 */
package com.getkeepsafe.unlisted.domain.user.model

data class Credits(val textCredits: Int,
                   val callCredits: Int)
