/*
 * Serves the user's lines as seen by the screens. The line lists come from UserRepository's stream
 * of lines; each line is paired with unread message and unheard voicemail counts from their
 * repositories; edits and searches go to LinesRepository. The selected line id is kept in two
 * places: in user prefs, so it survives restarts, and in a BehaviorSubject, so open subscribers of
 * getSelectedLine see a new choice at once. setSelectedLine writes to both.
 */
package com.getkeepsafe.unlisted.domain.lines.provider

import com.getkeepsafe.unlisted.domain.lines.model.AvailableLinesResult
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.LineViewModel
import com.getkeepsafe.unlisted.domain.lines.model.NotificationType
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.messages.repository.MessagesRepository
import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository
import com.getkeepsafe.unlisted.domain.user.model.Plan
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import com.getkeepsafe.unlisted.domain.util.Optional
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's lines and plans with their unread counts, the selected line (kept in user prefs) and
 * the changes made to a line.
 */
class LinesProvider(
    private val linesRepository: LinesRepository,
    private val userRepository: UserRepository,
    private val messagesRepository: MessagesRepository,
    private val voicemailsRepository: VoicemailsRepository,
    private val userPrefsRepository: UserPrefsRepository
) {
    /**
     * Seeded from prefs when the provider is built; the Optional holds null when no line has been
     * selected yet.
     */
    private val selectedLineId = BehaviorSubject.createDefault(Optional(getSelectedLineId()))

    fun getPlans(): Observable<List<Plan>> = userRepository.getPlans()

    /**
     * Each line with its unread messages and unheard voicemails, emitted again when any of them
     * changes.
     */
    fun getLines(): Observable<List<LineViewModel>> = userRepository.getLines().switchMap { lines ->
        if (lines.isEmpty()) {
            // combineLatest over an empty list of sources completes without emitting, so the empty
            // case emits an empty list directly.
            Observable.just(emptyList())
        } else {
            // Emits only once every line's two counts have each emitted. The cast is needed
            // because the combiner receives an untyped array. switchMap drops the count
            // subscriptions of the previous list whenever the lines change.
            Observable.combineLatest(lines.map { lineViewModel(it) }) { models -> models.map { it as LineViewModel } }
        }
    }

    /**
     * Takes only the current list; the Single fails if the stream completes without emitting.
     */
    fun getLinesSimple(): Single<List<Line>> = userRepository.getLines().firstOrError()

    /**
     * The filter holds back lists that lack the id, so nothing emits while the line is absent.
     * Each new list re-subscribes to the counts of the line it contains.
     */
    fun getLine(lineId: Int): Observable<LineViewModel> = userRepository.getLines()
        .filter { lines -> lines.any { it.id == lineId } }
        .switchMap { lines -> lineViewModel(lines.first { it.id == lineId }) }

    /**
     * The line whose number is the given one, whatever its formatting; fails when there is none.
     */
    fun findLine(number: String): Single<Line> = getLinesSimple().map { lines ->
        val normalized = PhoneNumberUtil.normalizePhoneNumber(number, true)
        // first throws NoSuchElementException when no line matches, and map turns that into the
        // Single's error. Both sides are normalized the same way, so formatting differences don't
        // block a match.
        lines.first { PhoneNumberUtil.normalizePhoneNumber(it.phone_number, true) == normalized }
    }

    fun getSelectedLineId(): Int? = userPrefsRepository.getInt(SELECTED_LINE_ID)

    /**
     * Emits when either the selected id or the line list changes. The value is empty when no id is
     * stored or when the id names a line that is no longer in the list. Nothing is emitted until
     * the lines have emitted once.
     */
    fun getSelectedLine(): Observable<Optional<Line>> = Observable.combineLatest(
        selectedLineId, userRepository.getLines(),
        BiFunction { id: Optional<Int>, lines: List<Line> -> Optional(lines.find { it.id == id.value }) })

    /**
     * Prefs are written first so that later starts read the choice; the subject then pushes it to
     * current subscribers.
     */
    fun setSelectedLine(line: Line) {
        userPrefsRepository.putInt(SELECTED_LINE_ID, line.id)
        selectedLineId.onNext(Optional(line.id))
    }

    /**
     * Three digits search by area code; anything else searches numbers that contain it.
     */
    fun searchAvailableLines(pattern: String): Single<AvailableLinesResult> =
        if (pattern.length == 3 && pattern.all { it.isDigit() }) {
            linesRepository.search(pattern, "")
        } else {
            linesRepository.search("", pattern)
        }

    /**
     * The line's colour and notification type are sent unchanged, with a null colour sent as an
     * empty string.
     */
    fun updateLine(line: Line, description: String, enabled: Boolean?, forwardToVoicemail: Boolean?, forwardingLineId: Int?): Completable =
        linesRepository.updateLine(line.id, description, enabled, forwardToVoicemail, forwardingLineId, line.color ?: "", line.notificationType)

    /**
     * Every other field is sent from the given Line, so the caller must pass the current line or
     * its older values are written back.
     */
    fun setLineColor(line: Line, color: String): Completable = linesRepository.updateLine(line.id, line.description ?: "",
        line.enabled, line.send_calls_to_vm, line.forwarding_line_id, color, line.notificationType)

    /**
     * Like setLineColor: only the notification type changes, and every other field is taken from
     * the given Line.
     */
    fun setNotificationType(line: Line, notificationType: NotificationType): Completable = linesRepository.updateLine(line.id,
        line.description ?: "", line.enabled, line.send_calls_to_vm, line.forwarding_line_id, line.color ?: "", notificationType)

    fun deleteLine(id: Int): Completable = linesRepository.deleteLine(id)

    fun requestWelcomeMessage(line: Line): Completable = linesRepository.requestWelcomeMessage(line.id)

    fun getForwardingNumbers(): Observable<List<ForwardingNumber>> = linesRepository.getForwardingNumbers()

    fun deleteForwardingNumber(id: Long): Completable = linesRepository.deleteForwardingNumber(id)

    /**
     * Emits a new model whenever either count changes, after both have emitted once.
     */
    private fun lineViewModel(line: Line): Observable<LineViewModel> = Observable.combineLatest(
        messagesRepository.getUnreadMessagesCount(line.id),
        voicemailsRepository.getUnheardVoicemailsCount(line.id),
        BiFunction { messages: Int, voicemails: Int -> LineViewModel(line, messages, voicemails) })

    companion object {
        private const val SELECTED_LINE_ID = "SELECTED_LINE_ID"
    }
}
