@file:JvmName("OptionalKt")

package com.getkeepsafe.unlisted.domain.util

import io.reactivex.Observable

/**
 * Maps a present value to a stream; an absent value completes immediately without emitting.
 */
fun <T, R> Optional<T>.observableOrEmpty(observable: (T) -> Observable<R>): Observable<R> {
    return if (value != null) {
        observable(value!!)
    } else {
        Observable.empty()
    }
}
