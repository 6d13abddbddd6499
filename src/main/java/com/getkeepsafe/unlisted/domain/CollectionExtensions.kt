package com.getkeepsafe.unlisted.domain

import java.text.Collator

/**
 * Convenience extension to account for locale collation differences in default sorting with Kotlin.
 */
fun <T> Iterable<T>.localeSortedBy(selector: (T) -> String): List<T> {
    // A fresh collator is taken per call, so it follows the default locale at call time rather
    // than a cached one.
    val collator = Collator.getInstance()
    return this.sortedWith(Comparator { o1, o2 ->
        collator.compare(selector(o1), selector(o2))
    })
}

/**
 * Returns a new list with the same elements in the same order; later changes to either list do not
 * affect the other.
 */
fun <T> ArrayList<T>.toJavaList(): ArrayList<T> {
    val list = ArrayList<T>()
    this.forEach { list.add(it) }
    return list
}
