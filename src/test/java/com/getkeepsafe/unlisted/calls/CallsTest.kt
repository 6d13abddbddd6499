/*
 * Drives the calls tab of the home screen against the test backend. Each test makes an account
 * with one line through UiSteps, records calls on the server with TestBackend.admin, starts home
 * through Launcher, then checks the RecyclerView rows, the local calls table and the backend log.
 * callsTab is the shared entry point: it switches the bottom bar to item 1 and returns the
 * CallsFragment only once its view exists. The first test covers refresh and the details dialog.
 * The second covers a multi-selection delete that must reach both the database and the server.
 */
package com.getkeepsafe.unlisted.calls

import com.getkeepsafe.unlisted.ServerTest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.calls.details.CallDetailsDialog
import com.getkeepsafe.unlisted.calls.new_.NewCallActivity
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.io
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The calls tab of home: history from the server, pull to refresh, details dialog, multi-select delete. */
@RunWith(RobolectricTestRunner::class)
class CallsTest : ServerTest() {
    companion object {
        /** Opens the calls tab of home and gives its fragment and list. */
        fun callsTab(home: MainActivity): Pair<CallsFragment, RecyclerView> {
            home.findViewById<AHBottomNavigation>(R.id.home_bottom_bar).setCurrentItem(1)
            // The fragment manager can hold a CallsFragment before its view is inflated. takeIf on
            // view keeps the lambda returning null until then, so await never hands back a
            // fragment whose requireView would throw.
            val fragment = UiSteps.await("calls tab") { home.supportFragmentManager.fragments.filterIsInstance<CallsFragment>().firstOrNull()?.takeIf { it.view != null } }
            return fragment to fragment.requireView().findViewById(R.id.fragment_calls_recycler)
        }
    }

    @Test
    fun missedCallAppearsOnRefreshAndDetailsCallBack() {
        // accountWithLines returns the line numbers. single() fails the test unless exactly one
        // line was made, and it gives the number the backend calls are sent to.
        val number = UiSteps.accountWithLines("calls@example.com", 1).single()
        val home = Launcher.start() as MainActivity
        val (fragment, list) = callsTab(home)
        // No calls yet: the empty panel shows instead of the list.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.fragment_calls_panel_empty).visibility)

        // The call is recorded on the server only after home has loaded, so it can reach the list
        // only through the refresh below.
        TestBackend.admin("missed_call", "to_number" to number, "from_number" to "+12125550111")
        // Pull to refresh: the layout's own listener runs the presenter's refresh (a sync).
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_calls_swipe_to_refresh)
        UiSteps.pullToRefresh(swipe)
        // All three parts are needed: the list replaces the empty panel, there is exactly one row,
        // and isRefreshing is false, so the row read next comes from a finished refresh.
        UiSteps.until("the missed call listed") { list.visibility == View.VISIBLE && list.childCount == 1 && !swipe.isRefreshing }
        val row = list.getChildAt(0)
        assertEquals(home.getString(R.string.calls_status_missed), row.findViewById<TextView>(R.id.communication_text_status).text.toString())

        row.findViewById<View>(R.id.communication_button_more).performClick()
        // The dialog is found by the tag it is shown under. The cast to a nullable type lets await
        // keep trying while the fragment is not yet added.
        val dialog = UiSteps.await("call details") { home.supportFragmentManager.findFragmentByTag("CallDetailsDialog") as CallDetailsDialog? }
        // dialog.dialog is the framework Dialog inside the DialogFragment. It is null until the
        // fragment creates it, and isShowing keeps the views from being read before it is on
        // screen.
        val content = UiSteps.await("details shown") { dialog.dialog?.takeIf { it.isShowing } }
        assertTrue(content.findViewById<TextView>(R.id.call_details_text_from).text.contains("+12125550111"))
        // The number is not a contact: add, not show.
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.call_details_button_add_contact).visibility)
        assertEquals(View.GONE, content.findViewById<View>(R.id.call_details_button_show_contact).visibility)

        content.findViewById<View>(R.id.call_details_button_call).performClick()
        // The call button is expected to start NewCallActivity with the caller's number in the
        // PHONE_NUMBER extra, rather than place a call itself.
        val started = UiSteps.nextStarted()
        assertEquals(NewCallActivity::class.java.name, started.component?.className)
        assertEquals("+12125550111", started.getStringExtra(NewCallActivity.PHONE_NUMBER))
    }

    @Test
    fun multiSelectDeleteRemovesTheCallsOnTheServer() {
        val number = UiSteps.accountWithLines("calls-delete@example.com", 1).single()
        // All three calls are recorded before Launcher.start, one of them with status busy, so the
        // test only waits for three rows and does no pull to refresh.
        TestBackend.admin("missed_call", "to_number" to number, "from_number" to "+12125550121")
        TestBackend.admin("missed_call", "to_number" to number, "from_number" to "+12125550122", "status" to "busy")
        TestBackend.admin("missed_call", "to_number" to number, "from_number" to "+12125550123")
        val home = Launcher.start() as MainActivity
        val (_, list) = callsTab(home)
        UiSteps.until("three calls listed") { list.childCount == 3 }

        // A long press starts selection; a tap then adds another call; the action bar deletes both.
        list.getChildAt(0).performLongClick()
        // Idling the main looper runs the work the long press posted before the next tap arrives.
        shadowOf(Looper.getMainLooper()).idle()
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        UiSteps.await("delete in the action bar") { home.findViewById<View>(R.id.delete) }.performClick()

        val lineId = io { app.database.userDao().getLines() }.single().id
        // Three calls minus the two selected leaves one row for the line: 3 - 2 = 1.
        UiSteps.until("the two calls deleted") { io { app.database.callsDao().getForLine(lineId) }.size == 1 }
        // Two successful DELETE entries for two selected calls means each call went to the server
        // in its own request.
        assertEquals(2, TestBackend.log.count { it.startsWith("DELETE /call/delete") && it.endsWith("-> 200") })
        UiSteps.until("one call left in the list") { list.childCount == 1 }
    }
}
