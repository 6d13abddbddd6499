package com.getkeepsafe.unlisted.data.voicemails

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key is the server id, so repeated syncs replace rows instead of adding duplicates.
 */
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
