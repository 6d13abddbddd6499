/*
 * Room row for the users table, keyed by user id. Every other column is nullable, so readers must
 * handle absent values.
 */
package com.getkeepsafe.unlisted.data.user.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
class UserEntity(
        @PrimaryKey val id: Int,
        val email: String?,
        val enabled: Boolean?,
        val clientname: String?,
        val token: String?,
        val created_at: Long?,
        val local_minutes_remaining: Int?,
        val toll_free_minutes_remaining: Int?,
        val texts_remaining: Int?
)
