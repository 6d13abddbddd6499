/*
 * Room access to the plans, lines and prefs tables. Room generates the implementation, and every
 * method is a blocking call, so callers must run them off the main thread. Inserts use REPLACE, so
 * a row with an existing primary key is removed and written again.
 */
package com.getkeepsafe.unlisted.data.user.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UserDao {
    // Plan
    @Query("SELECT * FROM plans")
    fun getPlans(): List<PlanEntity>

    /**
     * Returns null when no plan has that id.
     */
    @Query("SELECT * FROM plans WHERE id = :planId LIMIT 1")
    fun getPlan(planId: String): PlanEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlans(plans: List<PlanEntity>): List<Long>

    /**
     * Matches on the primary key id. A plan that is not in the table is left out, and no row is
     * inserted.
     */
    @Update
    fun update(plan: PlanEntity)

    @Query("DELETE FROM plans")
    fun deleteAllPlans()

    @Query("DELETE FROM plans WHERE id = :planId")
    fun deletePlan(planId: String)

    // Line
    @Query("SELECT * FROM lines")
    fun getLines(): List<LineEntity>

    /**
     * Returns the row ids in the same order as the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLines(lines: List<LineEntity>): List<Long>

    @Query("DELETE FROM lines")
    fun deleteAllLines()

    @Query("DELETE FROM lines WHERE id = :lineId")
    fun deleteLine(lineId: Int)

    // Preference
    @Query("SELECT * FROM prefs WHERE name = :name LIMIT 1")
    fun getPref(name: String): PreferenceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPref(pref: PreferenceEntity)
}
