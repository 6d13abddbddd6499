package com.getkeepsafe.unlisted.data.calls

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored call. toDelete marks rows awaiting deletion, which getToDelete returns.
 */
@Entity(tableName = "calls")
data class CallEntity(
        @PrimaryKey val id: Long,
        val lineId: Int,
        val otherPhoneNumber: String,
        val outgoing: Boolean,
        val duration: Int,
        val status: String,
        val forwardingLineId: Long,
        val startTime: Long,
        val lineDisabled: Boolean,
        var toDelete: Boolean
)
