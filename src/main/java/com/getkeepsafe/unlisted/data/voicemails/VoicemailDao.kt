/*
 * Gives the voicemail repository SQL access to the Voicemails table. Lists come back newest first
 * and unheard counts are computed in SQL. Deleting is done in two steps: rows are first flagged
 * toDelete, and a separate query removes a row by id.
 */
package com.getkeepsafe.unlisted.data.voicemails

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VoicemailDao {
    /**
     * The queries bind :p0, so each bound parameter is named p0.
     */
    @Query("DELETE FROM Voicemails WHERE id=:p0")
    fun delete(p0: Long)

    @Query("SELECT * FROM Voicemails WHERE lineId=:p0 ORDER BY recordingTime DESC")
    fun getForLine(p0: Int): List<VoicemailEntity>

    @Query("SELECT * FROM Voicemails WHERE toDelete=1")
    fun getToDelete(): List<VoicemailEntity>

    @Query("SELECT COUNT(*) FROM Voicemails WHERE isNew=1")
    fun getUnheardVoicemailsCount(): Int

    @Query("SELECT COUNT(*) FROM Voicemails WHERE isNew=1 AND lineId=:p0")
    fun getUnheardVoicemailsCount(p0: Int): Int

    /**
     * With REPLACE, a synced row whose id already exists overwrites the whole stored row,
     * including its toDelete and isNew values. The call returns the new row ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(voicemails: List<VoicemailEntity>): List<Long>

    @Query("UPDATE Voicemails SET isNew=0 WHERE id=:p0")
    fun markAsHeard(p0: Long)

    @Query("UPDATE Voicemails SET toDelete=1 WHERE id=:p0")
    fun markToDelete(p0: Long)
}
