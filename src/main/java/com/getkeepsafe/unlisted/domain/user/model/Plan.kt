/*
 * Describes a plan whose fields are mostly nullable and derives whether it is unlimited from its
 * group id.
 */
package com.getkeepsafe.unlisted.domain.user.model

import java.util.Date

data class Plan(
    val id: String,
    val title: String?,
    val subscription: Boolean?,
    val group_id: String?,
    val expiration_date: Date?,
    val num_openings: Int?,
    val next_opening_at: Date?,
    val lineId: Int?,
    val freeChange: Boolean = false,
    val status: PlanStatus
) {
    /**
     * Uses a case-sensitive substring match, so "pro-unlimited" or "x-complete" gives true,
     * "Unlimited" gives false, and a null group_id gives false.
     */
    val unlimited: Boolean
        get() = group_id?.let {
            it.contains("unlimited") || it.contains("complete")
        } ?: false
}
