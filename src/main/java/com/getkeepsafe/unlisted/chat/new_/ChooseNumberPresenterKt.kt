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

/**
 * Calls action with each element and the one after it; the last element has no next, so it is
 * never passed first.
 */
fun <T> List<T>.forEachWithNext(action: (T, T) -> Unit) {
    for (i in 0 until size - 1) {
        action(this[i], this[i + 1])
    }
}
