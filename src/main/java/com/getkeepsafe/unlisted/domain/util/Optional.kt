/*
 * Wraps a nullable, mutable value and maps it to an Observable, or to an empty Observable when it
 * is null.
 */
package com.getkeepsafe.unlisted.domain.util

import io.reactivex.Observable

class Optional<T>(var value: T? = null)

fun <T, R> Optional<T>.observableOrEmpty(observable: (T) -> Observable<R>): Observable<R> {
    return if (value != null) {
        // The `!!` is needed because a var property cannot be smart-cast after the null check.
        observable(value!!)
    } else {
        Observable.empty()
    }
}
