package com.getkeepsafe.unlisted.data.user.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored key/value pair, such as the first-sync flag and the sync change tokens.
 */
@Entity
class PreferenceEntity(
    @PrimaryKey val name: String,
    val value: String?
)
