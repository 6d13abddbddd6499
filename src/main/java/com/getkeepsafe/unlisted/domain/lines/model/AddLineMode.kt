/*
 * Distinguishes three ways a line addition can be requested: ADD, SWITCH or FIRST.
 */
package com.getkeepsafe.unlisted.domain.lines.model

enum class AddLineMode {
    ADD,
    SWITCH,
    FIRST
}
