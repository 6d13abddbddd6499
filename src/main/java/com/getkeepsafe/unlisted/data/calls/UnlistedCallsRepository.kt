/*
 * Serves calls from the local database, call info from the network API, and deletion as a local
 * flag. getCalls and deleteCalls are tied through the CALLS change signal. deleteCalls flags the
 * rows and then signals, and each getCalls stream then re-reads its line.
 */
package com.getkeepsafe.unlisted.data.calls

import com.getkeepsafe.unlisted.data.calls.api.CallsApi
import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.calls.model.CallInfo
import com.getkeepsafe.unlisted.domain.calls.repository.CallsRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.Retrofit

class UnlistedCallsRepository(retrofit: Retrofit, unlistedDatabase: UnlistedDatabase) : CallsRepository {
    private val callsDao: CallsDao = unlistedDatabase.callsDao()
    private val callApi = retrofit.create(CallsApi::class.java)

    /**
     * Reads the database again on every CALLS change signal. Calls marked toDelete are left out,
     * since the query does not filter on that flag.
     */
    override fun getCalls(lineId: Int): Observable<List<Call>> {
        return ModelUpdates.listenForChanges(ModelChange.CALLS).map {
            callsDao.getForLine(lineId).filter { !it.toDelete }.map { it.asDomain() }
        }
    }

    override fun getCallInfo(phoneNumber: String): Single<CallInfo> {
        return callApi.getCallInfo(phoneNumber)
    }

    /**
     * Nothing runs until the Completable is subscribed. The signal fires only after every id is
     * flagged, so observers see the whole batch at once. It also fires for an empty list.
     */
    override fun deleteCalls(calls: List<Call>): Completable {
        return Completable.fromCallable {
            for (c in calls) {
                callsDao.markToDelete(c.id)
            }
            ModelUpdates.notifyChange(ModelChange.CALLS)
        }
    }

}
