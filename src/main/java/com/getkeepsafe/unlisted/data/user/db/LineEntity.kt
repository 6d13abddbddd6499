package com.getkeepsafe.unlisted.data.user.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row in the LineEntity table keyed by the server line id; expiration_date is epoch milliseconds,
 * with 0 meaning none.
 */
@Entity
class LineEntity(
    @PrimaryKey val id: Int,
    val enabled: Boolean?,
    val local: Boolean?,
    val phone_number: String,
    val friendly_name: String?,
    val description: String?,
    val forwarding_line_id: Int?,
    val send_calls_to_vm: Boolean?,
    val expiration_date: Long?,
    val planId: String?,
    val color: String?,
    val notification_type: Int,
    val greeting_url: String?
)
