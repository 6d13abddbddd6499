package com.getkeepsafe.unlisted.calls

/**
 * A key of DialKeyboardView. toString() gives the character the key dials; keys that dial nothing
 * (close, delete, clear and the floating button) give an empty string.
 */
enum class DialKey(private val value: String) {
    KEY_0("0"),
    KEY_1("1"),
    KEY_2("2"),
    KEY_3("3"),
    KEY_4("4"),
    KEY_5("5"),
    KEY_6("6"),
    KEY_7("7"),
    KEY_8("8"),
    KEY_9("9"),
    KEY_STAR("*"),
    KEY_HASH("#"),
    KEY_PLUS("+"),
    /**
     * These four add nothing when appended to a number. KEY_CLOSE reaches NewCallActivity's
     * appending branch and leaves the number as it was.
     */
    KEY_CLOSE(""),
    KEY_DEL(""),
    KEY_CLEAR(""),
    KEY_FAB("");

    override fun toString() = value
}
