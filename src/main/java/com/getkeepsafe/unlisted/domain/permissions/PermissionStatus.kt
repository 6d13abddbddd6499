/*
 * Lists the statuses that a permission check or request can report.
 */
package com.getkeepsafe.unlisted.domain.permissions

enum class PermissionStatus {
    REQUESTED,
    GRANTED,
    DENIED,
    NEEDS_EXPLAIN,
}
