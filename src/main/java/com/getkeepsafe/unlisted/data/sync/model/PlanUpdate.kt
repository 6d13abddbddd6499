/*
 * Holds one plan record in which every field except id may be null.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class PlanUpdate(
 val id: Int,
 val title: String?,
 val subscription: Boolean?,
 val group_id: String?,
 val expiration_date: String?,
 val num_openings: Int?,
 val next_opening_at: String?
)
