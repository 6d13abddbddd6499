/*
 * Maps call records between the sync payload, the Room table and the domain model. asEntity stores
 * the status upper-cased, stores the start time as epoch milliseconds and resets toDelete to
 * false. asDomain turns those values back into a Date and a Call.Status through mapStatus.
 */
package com.getkeepsafe.unlisted.data.calls

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.getkeepsafe.unlisted.data.sync.model.CallUpdate
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.util.time.DateTimeParser
import java.util.Date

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

fun CallUpdate.asEntity(): CallEntity = CallEntity(
        id = id,
        lineId = line_id,
        otherPhoneNumber = other_phone_number,
        outgoing = outgoing,
        duration = duration,
        status = status.toUpperCase(),
        forwardingLineId = forwarding_line_id,
        startTime = DateTimeParser.parse(start_time).time,
        lineDisabled = line_disabled,
        toDelete = false
)

fun CallEntity.asDomain(): Call = Call(
        id = id,
        lineId = lineId,
        otherPhoneNumber = otherPhoneNumber,
        outgoing = outgoing,
        duration = duration,
        status = mapStatus(status.toUpperCase()),
        forwardingLineId = forwardingLineId,
        startTime = Date(startTime),
        lineDisabled = lineDisabled
)

/**
 * For example, "no-answer" becomes MISSED, and a name matching a Status constant maps to that
 * constant. Any value that valueOf rejects falls back to COMPLETED.
 */
private fun mapStatus(status: String): Call.Status {
    if (status == "NO-ANSWER") {
        return Call.Status.MISSED
    } else {
        return try {
            Call.Status.valueOf(status)
        } catch (err: Throwable) {
            Call.Status.COMPLETED
        }
    }
}
