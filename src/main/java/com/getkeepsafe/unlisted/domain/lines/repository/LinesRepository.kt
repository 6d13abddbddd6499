/*
 * Declares the line operations as RxJava types. Calls that yield one value, such as a line, a
 * search result or a newly added forwarding number, return Single. Updates that report only
 * success or failure return Completable. Forwarding numbers come back as an Observable, which may
 * emit more than one list.
 */
package com.getkeepsafe.unlisted.domain.lines.repository

import com.getkeepsafe.unlisted.domain.lines.model.AvailableLinesResult
import com.getkeepsafe.unlisted.domain.lines.model.CreditType
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Provides operations on lines.
 */
interface LinesRepository {
    fun getLine(lineId: Int): Single<Line>
    /**
     * Callers may leave out enabled, forwardToVoicemail and forwardingLineId, which default to
     * null; color is nullable but has no default, so it must always be passed.
     */
    fun updateLine(id: Int, description: String, enabled: Boolean? = null, forwardToVoicemail: Boolean? = null,
            forwardingLineId: Int? = null, color: String?, notificationType: NotificationType):
            Completable
    fun deleteLine(id: Int): Completable
    fun search(area: String, pattern: String): Single<AvailableLinesResult>
    /**
     * Coordinate overload of search; the other overload takes an area string, and both take a
     * pattern.
     */
    fun search(latitude: Double, longitude: Double, pattern: String):
            Single<AvailableLinesResult>
    fun createLine(number: String, description: String = "", packageId: String): Completable
    fun requestWelcomeMessage(id: Int): Completable
    fun addEmployeeCredit(type: CreditType, amount: Int): Completable
    fun switchToSubscription(id: Int, packageId: String): Completable
    fun getForwardingNumbers(): Observable<List<ForwardingNumber>>
    fun addForwardingNumber(number: String, description: String): Single<ForwardingNumber>
    fun deleteForwardingNumber(id: Long): Completable
}
