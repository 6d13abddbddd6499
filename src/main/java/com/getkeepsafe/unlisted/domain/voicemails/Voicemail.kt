/*
 * Holds one voicemail: its line, caller number, length, recording time and location, and whether
 * it is new.
 */
package com.getkeepsafe.unlisted.domain.voicemails

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import java.util.Date

/**
 * contact is the only mutable field; it is filled in after loading and stays null when no contact
 * matches.
 */
data class Voicemail(val id: Long,
                     val lineId: Int,
                     val fromNumber: String,
                     val duration: Int,
                     val recordingTime: Date,
                     val recordingUrl: String,
                     val isNew: Boolean,
                     var contact: Contact?)
