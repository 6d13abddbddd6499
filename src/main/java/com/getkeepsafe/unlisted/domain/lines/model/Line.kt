package com.getkeepsafe.unlisted.domain.lines.model

import com.getkeepsafe.unlisted.domain.user.model.Plan

import java.util.Date

/**
 * Most fields are nullable, but id, phone_number and notificationType are always present.
 */
data class Line(
    // Line ID
    val id: Int,
    val enabled: Boolean?,
    val local: Boolean?,
    // Phone number
    val phone_number: String,
    // Given name by user
    val friendly_name: String?,
    // Description
    val description: String?,
    val forwarding_line_id: Int?,
    val send_calls_to_vm: Boolean?,
    // Expiration date
    val expiration_date: Date?,
    var plan: Plan?,
    // Line color
    val color: String?,
    // Line notification type
    val notificationType: NotificationType,
    // custom line greeting
    val greetingUrl: String?
) {
    /**
     * Returns whether the line's plan is unlimited
     */
    val isUnlimited: Boolean get() {
        // Copies the var plan into a local so the null check and the unlimited read see the same
        // value; a smart cast on a mutable property does not compile.
        val plan = this.plan
        return plan != null && plan.unlimited
    }
}
