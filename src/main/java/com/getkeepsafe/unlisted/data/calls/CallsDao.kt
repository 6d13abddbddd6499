/*
 * Room queries for the calls table, supporting a soft delete: markToDelete flags a row,
 * getToDelete lists the flagged rows, and delete removes a row by id.
 */
package com.getkeepsafe.unlisted.data.calls

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CallsDao{
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(calls: List<CallEntity>): List<Long>
    /**
     * Newest call first; flagged rows are included.
     */
    @Query("select * from calls where lineId = :lineId order by startTime desc")
    fun getForLine(lineId: Int): List<CallEntity>
    @Query("select * from calls where toDelete = 1")
    fun getToDelete(): List<CallEntity>
    @Query("delete from calls where id = :id")
    fun delete(id: Long)
    @Query("update calls set toDelete = 1 where id = :id")
    fun markToDelete(id: Long)
}
