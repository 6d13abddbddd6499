/*
 * Room entity holding one forwarding phone number per row, keyed by id.
 */
package com.getkeepsafe.unlisted.data.lines.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ForwardingNumberEntity(
        @PrimaryKey val id: Long,
        val phone_number: String,
        val friendly_name: String,
        val description: String)
