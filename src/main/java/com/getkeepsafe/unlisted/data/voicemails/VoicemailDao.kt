package com.getkeepsafe.unlisted.data.voicemails

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface VoicemailDao {
    /**
     * Parameters are bound by the generated names p0, p1 and so on, not by the Kotlin parameter
     * names.
     */
    @Query("DELETE FROM Voicemails WHERE id=:p0")
    fun delete(id: Long)

    @Query("SELECT * FROM Voicemails WHERE lineId=:p0 ORDER BY recordingTime DESC")
    fun getForLine(lineId: Int): List<VoicemailEntity>

    @Query("SELECT * FROM Voicemails WHERE toDelete=1")
    fun getToDelete(): List<VoicemailEntity>

    /**
     * Counts across all lines; the overload below limits it to one line.
     */
    @Query("SELECT COUNT(*) FROM Voicemails WHERE isNew=1")
    fun getUnheardVoicemailsCount(): Int

    @Query("SELECT COUNT(*) FROM Voicemails WHERE isNew=1 AND lineId=:p0")
    fun getUnheardVoicemailsCount(lineId: Int): Int

    /**
     * REPLACE overwrites a row with the same id, including its toDelete flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messages: List<VoicemailEntity>): List<Long>

    @Query("UPDATE Voicemails SET isNew=0 WHERE id=:p0")
    fun markAsHeard(id: Long)

    @Query("UPDATE Voicemails SET toDelete=1 WHERE id=:p0")
    fun markToDelete(id: Long)
}
