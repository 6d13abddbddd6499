@file:JvmName("VoicemailEntityKt")

package com.getkeepsafe.unlisted.data.voicemails

import com.getkeepsafe.unlisted.data.sync.model.VoicemailUpdate
import com.getkeepsafe.unlisted.domain.util.time.DateTimeParser
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail

import java.util.Date

/**
 * recording_time is parsed into epoch milliseconds; rows arriving from sync always start with
 * toDelete false.
 */
fun VoicemailUpdate.asEntity() = VoicemailEntity(
        id,
        line_id,
        from_number,
        duration,
        DateTimeParser.parse(recording_time).time,
        recording_url,
        isnew,
        toDelete = false)


/**
 * recordingTime is stored in epoch milliseconds, so Date gets it back unchanged.
 */
fun VoicemailEntity.asDomain() = Voicemail(
        id,
        lineId,
        fromNumber,
        duration,
        Date(recordingTime),
        recordingUrl,
        isNew,
        null)
