/*
 * Implements the lines repository by pairing Retrofit calls to the lines API with Room reads and
 * writes through the lines and user DAOs. Each local write is followed by
 * ModelUpdates.notifyChange(ModelChange.LINES), and getForwardingNumbers re-reads the table on
 * that signal. updateLine writes locally before the server call and restores the earlier row if
 * the call errors. Forwarding-number adds and deletes touch the database only after the server
 * call succeeds.
 */
package com.getkeepsafe.unlisted.data.lines.repository

import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.lines.api.LinesApi
import com.getkeepsafe.unlisted.data.lines.api.LinesDao
import com.getkeepsafe.unlisted.data.lines.db.asDomain
import com.getkeepsafe.unlisted.data.lines.db.asEntity
import com.getkeepsafe.unlisted.data.user.db.UserDao
import com.getkeepsafe.unlisted.data.user.db.asDomain
import com.getkeepsafe.unlisted.data.util.throwApiErrorOnFailure
import com.getkeepsafe.unlisted.domain.lines.model.AvailableLinesResult
import com.getkeepsafe.unlisted.domain.lines.model.CreditType
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.Retrofit

class UnlistedLinesRepository(
        retrofit: Retrofit,
        unlistedDatabase: UnlistedDatabase)
    : LinesRepository {

    /**
     * The API proxy and both DAOs are built once, at construction, and every call shares them.
     */
    private val api: LinesApi = retrofit.create(LinesApi::class.java)
    private val userDao: UserDao = unlistedDatabase.userDao()
    private val linesDao: LinesDao = unlistedDatabase.linesDao()

    override fun search(area: String, pattern: String): Single<AvailableLinesResult> {
        return api.getAvailableLines(area, pattern)
    }

    override fun search(latitude: Double, longitude: Double, pattern: String): Single<AvailableLinesResult> {
        return api.getAvailableLines(latitude, longitude, pattern)
    }

    /**
     * The server reply passes through throwApiErrorOnFailure, and ignoreElements drops the value,
     * so callers see only completion or an error.
     */
    override fun createLine(number: String, description: String, packageId: String): Completable {
        return api.createLine(number, description, packageId)
                .map(throwApiErrorOnFailure())
                .ignoreElements()
    }

    override fun updateLine(
            id: Int,
            description: String,
            enabled: Boolean?,
            forwardToVoicemail: Boolean?,
            forwardingLineId: Int?,
            color: String?,
            notificationType: NotificationType): Completable {
        // fromCallable defers the database work until subscription; the row is read before it is
        // overwritten so that its old values can be restored.
        return Single.fromCallable {
            val dbLine = linesDao.getLine(id)
            linesDao.updateLine(id, description, enabled, forwardToVoicemail, forwardingLineId, color, notificationType.ordinal)
            // Notifying right after the local write lets listeners show the new values before the
            // server answers.
            ModelUpdates.notifyChange(ModelChange.LINES)
            dbLine
        }.flatMapCompletable { dbLine ->
            api.updateLine(id, description, enabled ?: true, forwardToVoicemail
                    ?: false, forwardingLineId
                    ?: 0, color, notificationType.ordinal)
                    .map(throwApiErrorOnFailure())
                    .ignoreElements()
                    .doOnError {
                        // On a server error the snapshot is written back and listeners are
                        // notified again; doOnError does not consume the error, so the Completable
                        // still fails.
                        linesDao.updateLine(
                                id,
                                dbLine.description,
                                dbLine.enabled,
                                dbLine.send_calls_to_vm,
                                dbLine.forwarding_line_id,
                                dbLine.color,
                                dbLine.notification_type)
                        ModelUpdates.notifyChange(ModelChange.LINES)
                    }
        }
    }

    override fun deleteLine(id: Int): Completable {
        // The row is removed through userDao and listeners are notified before the server delete
        // is requested; the Single emits the lambda's Unit result.
        return Single.fromCallable {
            userDao.deleteLine(id)
            ModelUpdates.notifyChange(ModelChange.LINES)
        }.flatMapCompletable {
            return@flatMapCompletable api.deleteLine(id)
                    .map(throwApiErrorOnFailure())
                    .ignoreElements()
        }
    }

    override fun requestWelcomeMessage(id: Int): Completable {
        return api.requestWelcomeMessage(id).toCompletable()
    }

    override fun addEmployeeCredit(type: CreditType, amount: Int): Completable {
        // The credit type is sent as its lowercased toString text.
        return api.addEmployeeCredit(type.toString().toLowerCase(), amount)
                .map(throwApiErrorOnFailure())
                .ignoreElements()
    }

    override fun addForwardingNumber(number: String, description: String): Single<ForwardingNumber> {
        // The normalized number is sent as the number, and its formatted form is derived from it
        // and sent alongside.
        val normalizedNumber = PhoneNumberUtil.normalizePhoneNumber(number)
        val formattedNumber = PhoneNumberUtil.formatPhoneNumber(normalizedNumber)

        return api.addForwardingLine(normalizedNumber, formattedNumber, true, description)
                .map { it.forwarding_lines.asEntity() }
                .doOnSuccess {
                    linesDao.insertForwardingNumber(it)
                    ModelUpdates.notifyChange(ModelChange.LINES)
                }
                .map { it.asDomain() }
    }

    override fun getForwardingNumbers(): Observable<List<ForwardingNumber>> {
        // Each LINES change signal triggers a fresh read of the whole forwarding-number table.
        return ModelUpdates.listenForChanges(ModelChange.LINES)
                .map { _ -> linesDao.getForwardingNumbers().map { it.asDomain() } }
    }

    override fun deleteForwardingNumber(id: Long): Completable {
        // The response value is ignored; the local row is deleted only once the server call
        // completes.
        return api.deleteForwardingLine(id)
                .ignoreElements()
                .doOnComplete {
                    linesDao.deleteForwardingNumber(id)
                    ModelUpdates.notifyChange(ModelChange.LINES)
                }
    }

    override fun switchToSubscription(id: Int, packageId: String): Completable {
        return api.upgradeToSubscription(id, packageId)
                .map(throwApiErrorOnFailure())
                .ignoreElements()
    }

    override fun getLine(lineId: Int): Single<Line> {
        return Single.fromCallable {
            linesDao.getLine(lineId)
        }.map { line ->
            val res = line.asDomain()
            // Plan stays null when the line has no planId or userDao finds no matching plan.
            var plan: Plan? = null
            if (line.planId != null) {
                val planEntity = userDao.getPlan(line.planId)
                plan = if (planEntity != null) planEntity.asDomain() else null
            }
            res.plan = plan

            res
        }
    }
}
