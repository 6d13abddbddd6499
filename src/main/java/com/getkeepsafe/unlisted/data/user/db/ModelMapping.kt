/*
 * Converts sync payloads into Room rows and Room rows into domain models. Incoming timestamps are
 * strings parsed by DateTimeParser into epoch milliseconds. Outgoing mappers turn stored
 * milliseconds back into Date and treat zero or negative values as no date. None of these mappers
 * links a line to its plan: LineEntity.asDomain sets plan to null and PackageUpdate.asEntity sets
 * lineId to null.
 */
package com.getkeepsafe.unlisted.data.user.db

import com.getkeepsafe.unlisted.data.sync.model.LineUpdate
import com.getkeepsafe.unlisted.data.sync.model.PackageUpdate
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.domain.user.model.PlanStatus
import com.getkeepsafe.unlisted.domain.util.time.DateTimeParser
import java.util.Date

/**
 * A missing or unparsable expiration string is stored as 0L, which asDomain later reads back as no
 * date (null → 0 → null). greeting_url is never taken from a LineUpdate.
 */
internal fun LineUpdate.asEntity(): LineEntity =
        LineEntity(
                id = id,
                enabled = enabled,
                local = local,
                phone_number = phone_number,
                friendly_name = friendly_name,
                description = description,
                forwarding_line_id = forwarding_line_id,
                send_calls_to_vm = send_calls_to_vm,
                expiration_date = expiration_date?.let(DateTimeParser::parse)?.time ?: 0L,
                planId = package_id,
                color = color,
                notification_type = notification_type,
                greeting_url = null
        )

/**
 * subscription is derived from the package name: "monthly_sub" gives true, "complete" gives true,
 * and "basic" gives false. Unlike line expiration, missing times stay null rather than 0, and
 * num_openings always starts at 0.
 */
internal fun PackageUpdate.asEntity(): PlanEntity =
        PlanEntity(
                id = package_id,
                title = name,
                subscription = name.contains("sub") || name == "complete",
                group_id = name,
                expiration_date = computed_expiration?.let(DateTimeParser::parse)?.time,
                num_openings = 0,
                next_opening_at = next_opening?.let(DateTimeParser::parse)?.time,
                lineId = null,
                status = status
        )

/**
 * notification_type is used as an ordinal index into NotificationType.values(). A stored 0 gives
 * the first constant, and a value outside the range throws ArrayIndexOutOfBoundsException.
 */
internal fun LineEntity.asDomain(): Line =
        Line(
                id = id,
                enabled = enabled,
                local = local,
                phone_number = phone_number,
                friendly_name = friendly_name,
                description = description,
                forwarding_line_id = forwarding_line_id,
                send_calls_to_vm = send_calls_to_vm,
                expiration_date = expiration_date?.takeIf { it > 0 }?.let(::Date),
                plan = null,
                color = color,
                notificationType = NotificationType.values()[notification_type],
                greetingUrl = greeting_url
        )

/**
 * Only the exact status "grace" maps to GRACE; every other string maps to ACTIVE. The stored
 * num_openings is not carried over, and freeChange is always false.
 */
internal fun PlanEntity.asDomain(): Plan =
        Plan(
                id = id,
                title = title,
                subscription = subscription,
                group_id = group_id,
                expiration_date = expiration_date?.takeIf { it > 0 }?.let(::Date),
                num_openings = 0,
                next_opening_at = next_opening_at?.takeIf { it > 0 }?.let(::Date),
                lineId = lineId,
                freeChange = false,
                status =
                    when (status) {
                        "grace" -> PlanStatus.GRACE
                        else -> PlanStatus.ACTIVE
                    }
        )

internal const val NEXT_OPENING_KEY = "5:next_opening"
