/*
 * A single shared holder that keeps the latest Int count, replays it to each new subscriber and
 * pushes later updates.
 */
package com.getkeepsafe.unlisted.data.provider

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object TextRemainingProvider {
    private val subject = BehaviorSubject.create<Int>()

    fun observe(): Observable<Int> = subject.hide()

    fun update(count: Int) = subject.onNext(count)
}
