package com.getkeepsafe.unlisted.data.user.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row in the PlanEntity table keyed by package id; times are epoch milliseconds. lineId is mutable so
 * it can be set before update().
 */
@Entity
class PlanEntity(
    @PrimaryKey val id: String,
    val title: String?,
    val subscription: Boolean?,
    val group_id: String?,
    val expiration_date: Long?,
    val num_openings: Int?,
    val next_opening_at: Long?,
    @ColumnInfo(name = "lineId") var lineId: Int?,
    val status: String
)
