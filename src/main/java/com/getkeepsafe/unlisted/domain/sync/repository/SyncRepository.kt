/*
 * The sync calls return nothing, so callers observe start and end through the SyncEvent stream;
 * the first-sync check comes back as a Single.
 */
package com.getkeepsafe.unlisted.domain.sync.repository

import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import io.reactivex.Observable
import io.reactivex.Single

interface SyncRepository {
    fun sync()
    fun stopSync()
    fun isFirstSync(): Single<Boolean>

    fun syncOutgoing()

    fun getSyncEvents(): Observable<SyncEvent>
    fun dispose()
}
