package com.getkeepsafe.unlisted.data.lines.db

/**
 * Field names mirror the sync payload's snake_case fields so mapping to and from the update model
 * is a direct positional copy.
 */
class ForwardingNumberEntity(
        val id: Long,
        val phone_number: String,
        val friendly_name: String,
        val description: String)
