package com.getkeepsafe.unlisted.domain.lines.model

/**
 * This enum is used for line notification types
 */
enum class NotificationType {
    /**
     * Each line holds exactly one of these values, and the field is never null.
     */
    NORMAL, PRIVATE, NONE
}
