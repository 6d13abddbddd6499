/*
 * Lists the three possible outcomes of a purchase: success, error or cancellation.
 */
package com.getkeepsafe.unlisted.domain.lines.model

/**
 * Purchase result
 */
enum class PurchaseResult {
    SUCCESS, ERROR, CANCELED
}
