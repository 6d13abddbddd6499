/*
 * Lists the two plan states: active and grace.
 */
package com.getkeepsafe.unlisted.domain.user.model

enum class PlanStatus {
    ACTIVE,
    GRACE
}
