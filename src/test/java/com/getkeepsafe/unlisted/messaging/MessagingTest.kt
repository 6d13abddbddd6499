/*
 * Drives background messaging work in Robolectric against the test backend. The first test swaps
 * the computation scheduler for a manual clock so that the periodic sync fires only when the test
 * advances time, which must both fetch a text posted on the server and send a locally queued one.
 * The other tests build the messaging service with intents carrying push extras, or call its token
 * callback directly. Results are read from the local database through io and from the backend's
 * request log.
 */
package com.getkeepsafe.unlisted.messaging

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.UiSteps
import android.content.Intent
import android.os.Looper
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.calls.service.TwilioService
import com.getkeepsafe.unlisted.chat.ChatFixture
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.io
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Work done in the background: the 30 s sync with its outgoing queue, and push messages. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest : ServerTest() {
    /**
     * The other party: the sender of each incoming text and the recipient of the queued one.
     */
    companion object {
        const val OTHER = "+12125550100"
    }

    /**
     * Clears the computation scheduler handler that the timer test installs, so later tests get
     * the real schedulers back.
     */
    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /** Hands the push service a message as the push stand-in does, from an intent's extras. */
    private fun push(vararg extras: Pair<String, String>) {
        // Each pair becomes a string extra on an intent aimed at the messaging service.
        val intent = Intent(app, UnlistedMessagingService::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        // create() and then startCommand(0, 1) run the service's onCreate and then onStartCommand
        // with this intent, with flags 0 and start id 1.
        Robolectric.buildService(UnlistedMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Ten rounds of draining the main looper, with 100 ms of real sleep after each, about one
     * second in all, so late background requests have time to reach the log.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    /**
     * The line's stored message bodies as a set, so order and repeats don't affect the
     * comparisons.
     */
    private fun texts(lineId: Int) = io { app.database.messageDao().getForLine(lineId) }.map { it.messageBody }.toSet()

    @Test
    fun theTimerSyncsEveryThirtySecondsAndSendsTheQueue() {
        val line = ChatFixture.newLine(app, "timer@example.com")
        // Installed before the first sync below, so computation timers created from then on run on
        // this clock, which moves only when advanced.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Waits for a first sync to end, so the text posted next is new to the app and can arrive
        // only through a later sync.
        UiSteps.awaitEvent(SyncEvent.SYNC_ENDED) { app.syncRepository.sync() }

        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to OTHER, "message_body" to "ping")
        // Queued only: no outgoing sync is asked for.
        io { app.messagesProvider.messagesRepository.sendTextMessage(line.id, OTHER, "queued").blockingAwait() }
        // 29 s is one short of the 30 s period, so nothing runs yet: neither the server's text nor
        // the queued one is among the line's messages.
        io { clock.advanceTimeBy(29, TimeUnit.SECONDS) }
        assertEquals(emptySet<String>(), texts(line.id))

        // advanceTimeBy runs due work on the calling thread, so the sync started by the tick has
        // finished by the time io returns.
        io { clock.advanceTimeBy(1, TimeUnit.SECONDS) } // the tick runs the sync on this io thread
        assertEquals(setOf("ping", "queued"), texts(line.id))
        assertTrue(io { app.database.messageDao().getMessagesToSend() }.isEmpty())
        assertTrue(TestBackend.log.any { it.endsWith("from ${line.phone_number} to $OTHER: queued") })
    }

    @Test
    fun aNotificationPushSyncs() {
        val line = ChatFixture.newLine(app, "push@example.com")
        TestBackend.admin("incoming_text", "to_number" to line.phone_number, "from_number" to OTHER, "message_body" to "pushed")

        push("gcm.notification.title" to "New message", "gcm.notification.body" to "pushed")

        // Polls until the line holds exactly the one text that was posted on the server.
        UiSteps.until("the pushed text") { texts(line.id) == setOf("pushed") }
    }

    @Test
    fun aCallInvitePushStartsTheCallService() {
        ChatFixture.newLine(app, "invite@example.com")
        // The push extras of a call invite: message type, call sid, from and to.
        push("twi_message_type" to "twilio.voice.call", "twi_call_sid" to "CA0123", "twi_from" to OTHER, "twi_to" to "client:me")

        var started: Intent? = null
        // nextStartedService removes each started service it returns; the first non-null one is
        // kept for the checks below.
        UiSteps.until("the call service") { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(TwilioService::class.java.name, started!!.component?.className)
        assertEquals(TwilioService.ACTION_RECEIVE_CALL, started!!.action)
    }

    @Test
    fun aNewPushTokenRegistersTheDeviceOnce() {
        ChatFixture.newLine(app, "token@example.com")
        // Built and created without a start intent, so that onNewToken can be called on it
        // directly.
        val service = Robolectric.buildService(UnlistedMessagingService::class.java).create().get()
        // Counts device registrations answered with 200; the counts are taken against the value
        // before, so registrations already in the log are ignored.
        fun registrations() = TestBackend.log.count { it.startsWith("PUT /devices") && it.endsWith("200") }
        val before = registrations()

        service.onNewToken("push-token-1")
        UiSteps.until("the device registered") { registrations() == before + 1 }
        // Gives any extra request time to arrive before the same token is sent again.
        settle()
        // The same token again is not sent again.
        service.onNewToken("push-token-1")
        settle()
        assertEquals(before + 1, registrations())
    }
}
