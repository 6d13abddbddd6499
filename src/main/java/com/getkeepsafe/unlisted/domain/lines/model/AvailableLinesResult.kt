/*
 * Holds two lists of available lines: the main set and an expanded set.
 */
package com.getkeepsafe.unlisted.domain.lines.model

data class AvailableLinesResult (
        val available_lines: List<AvailableLine>,
        val available_lines_expanded: List<AvailableLine>
)
