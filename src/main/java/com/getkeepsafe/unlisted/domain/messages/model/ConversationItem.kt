/*
 * Base type for conversation entries, holding their shared fields and ordering entries by
 * sentTime.
 */
package com.getkeepsafe.unlisted.domain.messages.model

import java.util.Date

abstract class ConversationItem(
        open val lineId: Int,
        open val sentTime: Date,
        open val otherPhoneNumber: String,
        open val messageBody: String,
        open val mediaUrl: String?,
        open val mediaContentType: String?
) : Comparable<ConversationItem> {
    /**
     * Sorting puts earlier entries first; entries with equal times compare as 0.
     */
    override fun compareTo(other: ConversationItem): Int {
        return sentTime.compareTo(other.sentTime)
    }
}
