/*
 * Defines the Room row for a voicemail and converts a sync payload into a row and a row into a
 * domain Voicemail. Time is stored as epoch milliseconds so that SQL can sort on recordingTime.
 */
package com.getkeepsafe.unlisted.data.voicemails

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.getkeepsafe.unlisted.data.sync.model.VoicemailUpdate
import com.getkeepsafe.unlisted.domain.util.time.DateTimeParser
import com.getkeepsafe.unlisted.domain.voicemails.Voicemail
import java.util.Date

@Entity(tableName = "Voicemails")
data class VoicemailEntity(@PrimaryKey val id: Long,
                           val lineId: Int,
                           val fromNumber: String,
                           val duration: Int,
                           val recordingTime: Long,
                           val recordingUrl: String,
                           @ColumnInfo(name = "isNew")
                           val isNew: Boolean,
                           var toDelete: Boolean)

/**
 * The parsed recording time becomes milliseconds through Date.time. Every synced row starts with
 * toDelete set to false.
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
 * Date(recordingTime) rebuilds the timestamp from milliseconds. The toDelete flag is not carried
 * over, and the last field is always null.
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
