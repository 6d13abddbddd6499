/*
 * Holds one call-log entry for a line. It is serializable, and its contact slot is mutable so that
 * CallsProvider can fill it after loading.
 */
package com.getkeepsafe.unlisted.domain.calls.model

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import java.io.Serializable
import java.util.Date

/**
 * contact is a var so getCalls can attach the matched contact to the existing object in place.
 */
data class Call(
        val id: Long,
        val lineId: Int,
        val otherPhoneNumber: String,
        val outgoing: Boolean,
        val duration: Int,
        val status: Status,
        val forwardingLineId: Long,
        val startTime: Date,
        val lineDisabled: Boolean,
        var contact: Contact? = null) : Serializable {

    enum class Status {
        COMPLETED,
        MISSED,
        VOICEMAIL,
        BUSY,
        RINGING
    }
}
