/*
 * Keeps the local database in step with the server and pushes local changes back, announcing each
 * phase on a SyncEvent stream. sync() starts a poll that runs performSync at once and then every
 * 30 seconds on the IO scheduler. Each pass first replaces lines and plans, then fetches greetings
 * and the deltas for messages, calls, voicemails and forwarding lines, each gated by a change
 * token stored in user preferences. sendOutgoing then uploads pending sends, read marks and
 * deletions, and the launcher badge is recomputed. performSync and sendOutgoing lock the same
 * instance monitor, so a manual syncOutgoing waits for a running pass.
 */
package com.getkeepsafe.unlisted.data.sync.repository

import android.content.Context

import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.cache.BitmapCache
import com.getkeepsafe.unlisted.data.calls.asEntity
import com.getkeepsafe.unlisted.data.calls.CallsDao
import com.getkeepsafe.unlisted.data.calls.api.CallsApi
import com.getkeepsafe.unlisted.data.db.ModelChange
import com.getkeepsafe.unlisted.data.db.ModelUpdates
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.lines.api.LinesDao
import com.getkeepsafe.unlisted.data.lines.db.asEntity
import com.getkeepsafe.unlisted.data.messages.db.MessageDao
import com.getkeepsafe.unlisted.data.messages.db.MessageEntity
import com.getkeepsafe.unlisted.data.messages.db.asEntity
import com.getkeepsafe.unlisted.data.sync.api.MessageApi
import com.getkeepsafe.unlisted.data.sync.api.SyncApi
import com.getkeepsafe.unlisted.data.sync.model.CallUpdate
import com.getkeepsafe.unlisted.data.sync.model.LineUpdate
import com.getkeepsafe.unlisted.data.sync.model.MessageUpdate
import com.getkeepsafe.unlisted.data.sync.model.MessagesIds
import com.getkeepsafe.unlisted.data.sync.model.SyncResult
import com.getkeepsafe.unlisted.data.sync.model.VoicemailUpdate
import com.getkeepsafe.unlisted.data.user.db.asEntity
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.data.user.db.UserDao
import com.getkeepsafe.unlisted.data.util.ApiException
import com.getkeepsafe.unlisted.data.util.throwApiErrorOnFailure
import com.getkeepsafe.unlisted.data.voicemails.VoicemailDao
import com.getkeepsafe.unlisted.data.voicemails.asEntity
import com.getkeepsafe.unlisted.data.voicemails.VoicemailsApi
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEventProperties
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import me.leolin.shortcutbadger.ShortcutBadger

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Retrofit

import timber.log.Timber

/**
 * Set to "true" at the end of every performSync pass; isFirstSync treats an absent row or the
 * value "false" as not yet synced.
 */
private const val SYNCED_KEY = "SYNCED_KEY"

/**
 * Each key holds the last change token its delta endpoint returned; it is sent back on the next
 * request and compared with the token syncData reports to decide whether a fetch is needed.
 */
private const val CALLS_TOKEN_KEY = "CALLS_TOKEN_KEY"
private const val MESSAGES_TOKEN_KEY = "MESSAGES_TOKEN_KEY"
private const val VOICEMAILS_TOKEN_KEY = "VOICEMAILS_TOKEN_KEY"
private const val FORWARDING_LINES_TOKEN_KEY = "FORWARDING_LINES_TOKEN_KEY"

/**
 * The API clients and DAOs are created once here; context is used only for the launcher badge, and
 * bitmapCache links a sent image's local path to its server url.
 */
class UnlistedSyncRepository(
  private val context: Context,
  retrofit: Retrofit,
  unlistedDatabase: UnlistedDatabase,
  private val analytics: Analytics,
  private val bitmapCache: BitmapCache
) : SyncRepository {
  private val syncApi = retrofit.create(SyncApi::class.java)
  private val messagesApi = retrofit.create(MessageApi::class.java)
  private val callsApi = retrofit.create(CallsApi::class.java)
  private val voicemailsApi = retrofit.create(VoicemailsApi::class.java)

  private val userDao = unlistedDatabase.userDao()
  private val messageDao = unlistedDatabase.messageDao()
  private val callsDao = unlistedDatabase.callsDao()
  private val voicemailsDao = unlistedDatabase.voicemailsDao()
  private val linesDao = unlistedDatabase.linesDao()

  /**
   * A PublishSubject replays nothing, so a subscriber sees only events emitted after it
   * subscribes, and they arrive on the IO thread that runs the pass.
   */
  private val syncEventsSubject = PublishSubject.create<SyncEvent>()

  override fun getSyncEvents(): Observable<SyncEvent> = syncEventsSubject
  /**
   * Held so that a new sync() or syncOutgoing() call disposes the earlier subscription instead of
   * running a second one beside it.
   */
  private var syncDisposable: Disposable? = null
  private var sendDisposable: Disposable? = null

  /**
   * Any earlier poll is disposed first, so repeated calls leave one timer. An exception that
   * escapes performSync reaches onError, which only logs it, and the subscription then ends, so
   * polling stops until sync() is called again.
   */
  override fun sync() {
    syncDisposable?.dispose()
    syncDisposable = syncTimer()
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
              Timber.e(it, "Can't sync")
            },
            onNext = {
              performSync()
            }
        )
  }

  /**
   * Disposes without clearing the reference; a later sync() or dispose() disposing it again has no
   * further effect.
   */
  override fun stopSync() {
    syncDisposable?.dispose()
  }

  /**
   * Runs only the upload half and the badge refresh, once, on the IO scheduler; because
   * sendOutgoing is synchronized, it waits while a poll pass holds the lock.
   */
  override fun syncOutgoing() {
    sendDisposable?.dispose()
    sendDisposable = Completable.fromCallable {
      sendOutgoing()
      setBadgeCounter()
    }
    .subscribeOn(Schedulers.io())
    .subscribeBy(
        onError = {
          Timber.e(it, "Can't sync")
        }
    )
  }

  /**
   * Unlike stopSync, this also drops both references, covering the outgoing task as well as the
   * poll.
   */
  override fun dispose() {
    syncDisposable?.dispose()
    syncDisposable = null

    sendDisposable?.dispose()
    sendDisposable = null
  }

  /**
   * The preference is read only when the returned Single is subscribed. The flag is written even
   * when syncInfo failed, so one finished pass of any kind makes this false.
   */
  override fun isFirstSync(): Single<Boolean> {
    return Single.fromCallable {
      userDao.getPref(SYNCED_KEY).let { pref ->
        pref == null || (pref.value == "false")
      }
    }
  }

  /**
   * interval first emits after 30 s, and startWith(0) adds an immediate tick, so passes run at 0
   * s, 30 s, 60 s and so on; the emitted values are ignored.
   */
  private fun syncTimer() = Observable.interval(30L, TimeUnit.SECONDS).startWith(0)

  /**
   * syncInfo must run first because it supplies the line ids and the server's change tokens. If it
   * returns null, every incoming step is skipped, but outgoing work still runs and SYNCED_KEY is
   * still set.
   */
  @Synchronized
  private fun performSync() {
    syncEventsSubject.onNext(SyncEvent.SYNC_STARTED)
    val syncResult = syncInfo()

    if (syncResult != null) {
      val lineIds = syncResult.lines.map { it.id }
      syncGreetings(lineIds)

      // change_tokens may be null. Each step skips its fetch only when a stored token exists and
      // equals the server's, so a null server token with a stored "abc" still triggers a fetch.
      syncMessages(syncResult.change_tokens?.messages)
      syncCalls(syncResult.change_tokens?.calls)
      syncVoicemails(syncResult.change_tokens?.voicemails)
      syncForwardingLines(syncResult.change_tokens?.forwarding_lines)

      // syncInfo replaced the line and plan tables, so observers of user, lines and plans are told
      // to reload.
      ModelUpdates.notifyChange(ModelChange.USER)
      ModelUpdates.notifyChange(ModelChange.LINES)
      ModelUpdates.notifyChange(ModelChange.PLANS)
    }

    sendOutgoing()
    setBadgeCounter()
    userDao.insertPref(PreferenceEntity(SYNCED_KEY, "true"))
    syncEventsSubject.onNext(SyncEvent.SYNC_ENDED)
  }

  /**
   * Lines and plans are deleted and re-inserted, so rows the server no longer returns vanish. Each
   * plan takes the id of the first line with the same package_id, or null: with line {id 5,
   * package_id 2}, package 2 gets lineId 5 and package 3 gets null. Returns the body, or null on
   * an empty body or on any error, including a database error.
   */
  private fun syncInfo(): SyncResult? {
    return try {
      val response = syncApi.syncData().execute()
      val body = response.throwApiErrorOnFailure().body()

      if (body != null) {
        userDao.deleteAllLines()
        userDao.deleteAllPlans()

        val lines = body.lines
        userDao.insertLines(lines.map(LineUpdate::asEntity))
        userDao.insertPlans(body.packages.map { planUpdate ->
          planUpdate.asEntity().apply {
            lineId = lines.find { it.package_id == planUpdate.package_id }?.id
          }
        })
      }

      body
    } catch (t: Throwable) {
      Timber.e(t, "Can't sync")
      null
    }
  }

  /**
   * Fetches only when no token is stored or it differs from messagesChangeToken, sending "" when
   * none is stored. The new token is saved before the changes are applied, and a null token is
   * saved as "".
   */
  private fun syncMessages(messagesChangeToken: String?) {
    try {
      val changeToken = userDao.getPref(MESSAGES_TOKEN_KEY)?.value

      if (changeToken != messagesChangeToken || changeToken == null) {
        val response = syncApi.syncMessages(changeToken ?: "").execute()

        response.throwApiErrorOnFailure().body()?.let { messagesResult ->
          userDao.insertPref(
              PreferenceEntity(MESSAGES_TOKEN_KEY, messagesResult.changes.change_token ?: "")
          )

          // One inbound event per update that is neither outgoing nor read, typed "image" when
          // media_url is present and "text" otherwise.
          messagesResult.changes.updates.forEach { message ->
            if (!message.outgoing && !message.read) {
              analytics.track(
                  AnalyticsEvents.MESSAGE,
                  "direction" to "inbound",
                  "amount" to 1,
                  "type" to (if (message.media_url != null) "image" else "text"),
                  AnalyticsEventProperties.BILLING_TYPE to AnalyticsEventProperties.BILLING_TYPE_METERED
              )
            }
          }

          // Updates are inserted before deletions run, so an id that appears in both lists ends up
          // deleted.
          messageDao.insert(messagesResult.changes.updates.map(MessageUpdate::asEntity))
          messagesResult.changes.deletions.forEach { id ->
            messageDao.deleteMessage(id)
          }

          ModelUpdates.notifyChange(ModelChange.MESSAGE)
          ModelUpdates.notifyChange(ModelChange.CONVERSATION)
        }
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't sync messages")
    }
  }

  /**
   * Same token check and apply order as syncMessages, without analytics.
   */
  private fun syncCalls(callsChangeToken: String?) {
    try {
      val changeToken = userDao.getPref(CALLS_TOKEN_KEY)?.value

      if (changeToken != callsChangeToken || changeToken == null) {
        val response = syncApi.syncCalls(changeToken ?: "").execute()

        response.throwApiErrorOnFailure().body()?.let { callsResult ->
          userDao.insertPref(
              PreferenceEntity(CALLS_TOKEN_KEY, callsResult.changes.change_token ?: "")
          )

          callsDao.insert(callsResult.changes.updates.map(CallUpdate::asEntity))
          callsResult.changes.deletions.forEach { id ->
            callsDao.delete(id)
          }

          ModelUpdates.notifyChange(ModelChange.CALLS)
        }
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't sync calls")
    }
  }

  /**
   * Same token check and apply order as syncMessages, without analytics.
   */
  private fun syncVoicemails(voicemailsChangeToken: String?) {
    try {
      val changeToken = userDao.getPref(VOICEMAILS_TOKEN_KEY)?.value

      if (changeToken != voicemailsChangeToken || changeToken == null) {
        val response = syncApi.syncVoicemails(changeToken ?: "").execute()

        response.throwApiErrorOnFailure().body()?.let { voicemailsResult ->
          userDao.insertPref(
              PreferenceEntity(VOICEMAILS_TOKEN_KEY, voicemailsResult.changes.change_token ?: "")
          )

          voicemailsDao.insert(voicemailsResult.changes.updates.map(VoicemailUpdate::asEntity))
          voicemailsResult.changes.deletions.forEach { id ->
            voicemailsDao.delete(id)
          }

          ModelUpdates.notifyChange(ModelChange.VOICEMAILS)
        }
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't sync voicemails")
    }
  }

  /**
   * Same token check as syncMessages; forwarding numbers are inserted one at a time rather than as
   * a list.
   */
  private fun syncForwardingLines(changeToken: String?) {
    try {
      val changeTokenPref = userDao.getPref(FORWARDING_LINES_TOKEN_KEY)?.value

      if (changeTokenPref != changeToken || changeTokenPref == null) {
        val response = syncApi.syncForwardingLines(changeTokenPref ?: "").execute()

        response.throwApiErrorOnFailure().body()?.let { result ->
          userDao.insertPref(
              PreferenceEntity(FORWARDING_LINES_TOKEN_KEY, result.changes.change_token ?: "")
          )

          result.changes.updates.forEach {
            linesDao.insertForwardingNumber(it.asEntity())
          }

          result.changes.deletions.forEach { id ->
            linesDao.deleteForwardingNumber(id)
          }

          ModelUpdates.notifyChange(ModelChange.LINES)
        }
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't sync forwarding lines")
    }
  }

  /**
   * Requests each line's greeting in turn and stores the first url, or null when the list is
   * empty. There is no try here, so a failure for any line propagates out of performSync and ends
   * that pass before the message step.
   */
  private fun syncGreetings(lineIds: List<Int>) {
    lineIds.forEach { lineId ->
      syncApi.getVoicemailGreeting(lineId).execute()
          .throwApiErrorOnFailure().body()?.let {
            linesDao.updateGreetingUrl(lineId, it.firstOrNull())
            ModelUpdates.notifyChange(ModelChange.LINES)
          }
    }
  }

  /**
   * Runs in a fixed order: send, mark read, then delete messages, calls and voicemails. Each step
   * after sendMessages catches its own errors, so one failing does not stop the others.
   */
  @Synchronized
  private fun sendOutgoing() {
    syncEventsSubject.onNext(SyncEvent.SYNC_OUTGOING_STARTED)
    sendMessages()
    markMessagesRead()
    deleteMessages()
    deleteCalls()
    deleteVoicemails()
    syncEventsSubject.onNext(SyncEvent.SYNC_OUTGOING_ENDED)
  }

  /**
   * Every pending row is set to SENDING before any request, and each later gets a final state. The
   * image path applies when the content type starts with "image" and mediaUrl is set; mediaUrl is
   * read as a local file, which is deleted once execute returns, whatever the response.
   */
  private fun sendMessages() {
    val pendingMessages = messageDao.getMessagesToSend()
    if (pendingMessages.isEmpty()) {
      return
    }

    pendingMessages.forEach {
      messageDao.updateSendStatus(it.id!!, SendStatus.SENDING.asInt())
    }

    pendingMessages.forEach { pendingMessage ->
      try {
        val response = if (pendingMessage.mediaContentType?.startsWith("image") == true && pendingMessage.mediaUrl != null) {
          val file = File(pendingMessage.mediaUrl)
          val requestFile = RequestBody.create(MediaType.parse(pendingMessage.mediaContentType), file)

          val body: Map<String, RequestBody> = mapOf(
              "line_id" to RequestBody.create(MediaType.parse("text/plain"), pendingMessage.lineId.toString()),
              "to_number" to  RequestBody.create(MediaType.parse("text/plain"), pendingMessage.phoneNumber),
              "media\"; filename=\"" + UUID.randomUUID() to requestFile
          )

          messagesApi.sendMediaMessage(body).execute().also {
            file.delete()
          }
        } else {
          messagesApi.sendTextMessage(
              pendingMessage.lineId,
              pendingMessage.phoneNumber,
              pendingMessage.messageBody
          ).execute()
        }

        // On success the server's copy is inserted and the pending row removed, and the cache maps
        // the local path to the server url (text messages pass "" for both). A success with a null
        // body leaves the row in SENDING.
        if (response.isSuccessful) {
          with(response.body()) {
            if (this != null) {
              messageDao.insert(this.message.asEntity())
              messageDao.delete(pendingMessage)
              bitmapCache.assignUrl(pendingMessage.mediaUrl ?: "", this.message.media_url ?: "")
            }
          }
        } else if (response.code() == MessageApi.RESPONSE_PAYMENT_REQUIRED) {
          messageDao.updateSendStatus(pendingMessage.id!!, SendStatus.NO_CREDITS.asInt())
        } else {
          // Other status codes are thrown so the catch below marks the message FAILED.
          throw ApiException(response.code(), response.message())
        }
      } catch (e: Exception) {
        Timber.e(e, "Can't send message ${pendingMessage.messageBody}")
        messageDao.updateSendStatus(pendingMessage.id!!, SendStatus.FAILED.asInt())
      }
    }

    // Sent even when every message failed, because each row's status changed.
    ModelUpdates.notifyChange(ModelChange.CONVERSATION)
    ModelUpdates.notifyChange(ModelChange.MESSAGE)
    ModelUpdates.notifyChange(ModelChange.MESSAGE_TO_SEND)
  }

  /**
   * All marked messages go in one request, and local rows are removed only when the response has a
   * body; observers are notified either way.
   */
  private fun deleteMessages() {
    try {
      val messagesToDelete = messageDao.getToDelete()
      if (messagesToDelete.isNotEmpty()) {
        val ids = messagesToDelete.map(MessageEntity::id)
        val response = messagesApi.deleteMessages(MessagesIds(ids)).execute()

        if (response.throwApiErrorOnFailure().body() != null) {
          messagesToDelete.forEach { message ->
            messageDao.deleteMessage(message.id)
          }
        }

        ModelUpdates.notifyChange(ModelChange.CONVERSATION)
        ModelUpdates.notifyChange(ModelChange.MESSAGE)
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't delete messages")
    }
  }

  /**
   * One request per call. The first failure throws out of the loop, so the remaining calls and the
   * notification are skipped, while calls already deleted stay deleted.
   */
  private fun deleteCalls() {
    try {
      val callsToDelete = callsDao.getToDelete()
      callsToDelete.forEach { call ->
        val response = callsApi.delete(call.id).execute()
        if (response.throwApiErrorOnFailure().body() != null) {
          callsDao.delete(call.id)
        }
      }
      // The list still shows rows marked toDelete, so it must read again once they are gone.
      if (callsToDelete.isNotEmpty()) ModelUpdates.notifyChange(ModelChange.CALLS)
    } catch (t: Throwable) {
      Timber.e(t, "Can't delete calls")
    }
  }

  /**
   * Same per-item scheme as deleteCalls, for voicemails.
   */
  private fun deleteVoicemails() {
    try {
      val voicemailsToDelete = voicemailsDao.getToDelete()
      voicemailsToDelete.forEach { voicemail ->
        val response = voicemailsApi.delete(voicemail.id).execute()
        if (response.throwApiErrorOnFailure().body() != null) {
          voicemailsDao.delete(voicemail.id)
        }
      }
      if (voicemailsToDelete.isNotEmpty()) ModelUpdates.notifyChange(ModelChange.VOICEMAILS)
    } catch (t: Throwable) {
      Timber.e(t, "Can't delete voicemails")
    }
  }

  /**
   * All pending ids go in one request, and the rows are updated only when the response has a body.
   */
  private fun markMessagesRead() {
    try {
      val messagesToRead = messageDao.getToMarkRead()
      if (messagesToRead.isNotEmpty()) {
        val ids = messagesToRead.map(MessageEntity::id)
        val response = messagesApi.markMessagesRead(MessagesIds(ids)).execute()

        if (response.throwApiErrorOnFailure().body() != null) {
          messagesToRead.forEach { message ->
            // setRead clears only the pending flag, which would leave the message unread, so an
            // open chat marked and pushed it again without end; the row is stored as read instead.
            messageDao.insert(message.copy(read = true, markRead = false))
          }
        }

        ModelUpdates.notifyChange(ModelChange.CONVERSATION)
        ModelUpdates.notifyChange(ModelChange.MESSAGE)
      }
    } catch (t: Throwable) {
      Timber.e(t, "Can't mark messages read")
    }
  }

  /**
   * The badge is the sum of unread messages, unheard voicemails and lines expiring within seven
   * days.
   */
  private fun setBadgeCounter() {
    // A message read here but not yet pushed (markRead) is read, as the domain model has it.
    val unreadMessageCount = messageDao.getAll().count { !it.read && !it.markRead }
    val unheardVoicemailsCount = voicemailsDao.getUnheardVoicemailsCount()
    // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, computed as a Long and added to the current epoch
    // millis.
    val expirationInterval = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 7
    // The range 1..now+7 days also includes dates already in the past, while 0 and negative values
    // are left out; a null date is never counted.
    val expiringLinesCount = userDao.getLines().count {
      it.expiration_date != null && (it.expiration_date!! in 1..expirationInterval)
    }

    val totalSum = unreadMessageCount + unheardVoicemailsCount + expiringLinesCount
    // A zero total removes the badge instead of applying a count of 0.
    if (totalSum == 0) {
      ShortcutBadger.removeCount(context)
    } else {
      ShortcutBadger.applyCount(context, totalSum)
    }
  }
}
