/*
 * Converts send states to and from their declaration index; reordering constants changes stored
 * numbers, and out-of-range indexes throw.
 */
package com.getkeepsafe.unlisted.domain.messages.model

/**
 * Possible states for messages being sent
 */
enum class SendStatus {
    SENDING,
    FAILED,
    NO_CREDITS;

    fun asInt(): Int {
        return this.ordinal
    }

    companion object {
        fun fromInt(num: Int): SendStatus {
            return values()[num]
        }
    }
}
