/*
 * Declares reactive call-record access: a stream of a line's calls, a one-shot info lookup by
 * number, and bulk deletion that reports only completion.
 */
package com.getkeepsafe.unlisted.domain.calls.repository

import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.calls.model.CallInfo

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface CallsRepository {
  fun getCalls(lineId: Int): Observable<List<Call>>
  fun getCallInfo(phoneNumber: String) : Single<CallInfo>
  fun deleteCalls(calls: List<Call>) : Completable
}
