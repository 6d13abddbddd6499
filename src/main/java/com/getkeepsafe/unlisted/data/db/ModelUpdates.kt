package com.getkeepsafe.unlisted.data.db

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Useful for notifying listeners of any change to some model in the database.
 */
object ModelUpdates {

    /**
     * A PublishSubject keeps no history, so a listener only sees changes notified after it
     * subscribes.
     */
    private val changesSubject = PublishSubject.create<ModelChange>()

    /**
     * Listen for a change to a specific type.
     *
     * Upon starting the listener a change of [ModelChange.START] will be triggered.
     */
    fun listenForChanges(change: ModelChange): Observable<ModelChange> = changesSubject
            .filter { it == change }
            .startWith(ModelChange.START)

    /**
     * Notify all listeners of a change. Make sure to call this from the correct thread.
     */
    fun notifyChange(change: ModelChange) = changesSubject.onNext(change)
}
