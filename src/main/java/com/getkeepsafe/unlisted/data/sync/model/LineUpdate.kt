/*
 * Holds one line's settings; only id, package_id, phone_number and notification_type are non-null.
 */
package com.getkeepsafe.unlisted.data.sync.model

/**
 * Only expiration_date and plan are var, so they can be reassigned.
 */
data class LineUpdate(
        val id: Int,
        val package_id: String,
        val enabled: Boolean?,
        val local: Boolean?,
        val phone_number: String,
        val friendly_name: String?,
        val description: String?,
        val forwarding_line_id: Int?,
        val send_calls_to_vm: Boolean?,
        var expiration_date: String?,
        var plan: PlanUpdate?,
        val color: String?,
        val notification_type: Int)
