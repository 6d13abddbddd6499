/*
 * Names the three kinds of credit: texts, minutes and lines.
 */
package com.getkeepsafe.unlisted.domain.lines.model

enum class CreditType {
    TEXTS, MINUTES, LINES
}
