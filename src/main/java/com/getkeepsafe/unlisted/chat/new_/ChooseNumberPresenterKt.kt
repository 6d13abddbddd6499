@file:JvmName("ChooseNumberPresenterKt")

package com.getkeepsafe.unlisted.chat.new_

/**
 * Returns "" for an empty string, so header titles never throw.
 */
fun String.firstLetterCapital(): String {
    if (this.isEmpty()) {
        return ""
    }
    return this[0].toUpperCase().toString()
}
