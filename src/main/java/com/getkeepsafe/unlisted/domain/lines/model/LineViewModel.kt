/*
 * Pairs a Line with its counts of new messages and voicemails; all three fields can be reassigned.
 */
package com.getkeepsafe.unlisted.domain.lines.model

data class LineViewModel(
        var line: Line,
        var newMessagesCount: Int,
        var newVoicemailCount: Int
)
