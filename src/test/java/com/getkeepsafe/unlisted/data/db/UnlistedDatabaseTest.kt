/*
 * Checks that the database's user and lines DAOs and its message, call and voicemail DAOs all work
 * on one set of tables, by writing rows through one DAO and reading them back through another. The
 * database is fetched once per test instance, and the whole run happens on a worker thread.
 */
package com.getkeepsafe.unlisted.data.db

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.getkeepsafe.unlisted.data.calls.CallEntity
import com.getkeepsafe.unlisted.data.lines.db.ForwardingNumberEntity
import com.getkeepsafe.unlisted.data.messages.db.MessageEntity
import com.getkeepsafe.unlisted.data.messages.db.MessageToSendEntity
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.getkeepsafe.unlisted.data.user.db.PlanEntity
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.data.voicemails.VoicemailEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.Executors
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnlistedDatabaseTest {
    /**
     * Fetched with the Robolectric application, so the test and the code under test reach the same
     * database.
     */
    private val db = UnlistedDatabase.getInstance(RuntimeEnvironment.getApplication())

    /**
     * The id is folded into the phone number and description so each row differs; a null color
     * gives one row with no colour set.
     */
    private fun line(id: Int, color: String?) =
        LineEntity(id, true, true, "+15550000$id", null, "desc $id", null, false, 0, "plan", color, 1, null)

    /** Room refuses the main thread, as the app's own callers do their queries off it. */
    @Test
    fun checkedInAndGeneratedDaosShareOneSchema() {
        // get() blocks the test thread until readAndWrite ends, and rethrows any failed assertion
        // from the worker (wrapped in an ExecutionException), so the test fails as it should.
        Executors.newSingleThreadExecutor().submit(::readAndWrite).get()
    }

    private fun readAndWrite() {
        // The database is one per process, so other tests' rows may be there.
        db.clearAllTables()
        val userDao = db.userDao()
        val linesDao = db.linesDao()
        userDao.insertLines(listOf(line(1, "blue"), line(2, null)))
        userDao.insertPlans(listOf(PlanEntity("plan", "Plan", true, "g", null, 1, null, 1, "active")))
        userDao.insertPref(PreferenceEntity("KEY", "a"))
        // Same key twice: the read below expects "b", so a second insert of a key replaces the
        // first rather than adding a row or failing.
        userDao.insertPref(PreferenceEntity("KEY", "b"))
        assertEquals("b", userDao.getPref("KEY")!!.value)
        // A key never written reads as null rather than throwing.
        assertNull(userDao.getPref("OTHER"))
        // The plan was inserted with lineId 1, the first line above.
        assertEquals(1, userDao.getPlan("plan")!!.lineId)

        // The checked-in lines DAO writes the rows the checked-in user DAO inserted.
        linesDao.updateLine(1, "renamed", false, true, 7, "red", 2)
        // Runs after updateLine, so the check below also proves the greeting update did not undo
        // the other columns.
        linesDao.updateGreetingUrl(1, "http://greeting")
        val updated = linesDao.getLine(1)
        // All seven fields are compared as one list, so a failure shows every value at once.
        assertEquals(listOf("renamed", false, true, 7, "red", 2, "http://greeting"), listOf(updated.description,
            updated.enabled, updated.send_calls_to_vm, updated.forwarding_line_id, updated.color, updated.notification_type, updated.greeting_url))
        linesDao.insertForwardingNumber(ForwardingNumberEntity(5, "+15551230000", "Home", "home"))
        assertEquals(listOf("Home"), linesDao.getForwardingNumbers().map { it.friendly_name })
        linesDao.deleteForwardingNumber(5)
        // Deleting by id 5 leaves the table empty.
        assertEquals(0, linesDao.getForwardingNumbers().size)
        userDao.deleteLine(2)
        assertEquals(listOf(1), userDao.getLines().map { it.id })

        // Room's generated DAOs.
        val messages = db.messageDao()
        messages.insert(MessageEntity(10, 1, false, "+1555", 5, "hi", false, null, null, false, false))
        messages.insert(MessageToSendEntity(null, 6, 1, "+1555", "out", null, null, 0))
        assertEquals(1, messages.getUnreadMessagesCount(1))
        assertEquals("out", messages.getMessagesToSend().single().messageBody)
        db.callsDao().insert(listOf(CallEntity(20, 1, "+1555", true, 30, "completed", 0, 7, false, false)))
        db.callsDao().markToDelete(20)
        // Only the call marked above comes back; ids are Longs here, so the list holds 20L.
        assertEquals(listOf(20L), db.callsDao().getToDelete().map { it.id })
        val voicemails = db.voicemailsDao()
        voicemails.insert(listOf(VoicemailEntity(30, 1, "+1555", 4, 8, "http://vm", true, false)))
        assertEquals(1, voicemails.getUnheardVoicemailsCount(1))
        voicemails.markAsHeard(30)
        // Read with no line argument after the only voicemail was marked heard, so nothing unheard
        // is left.
        assertEquals(0, voicemails.getUnheardVoicemailsCount())
    }
}
