package com.getkeepsafe.unlisted.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.getkeepsafe.unlisted.base.BaseSlidingPanel
import com.getkeepsafe.unlisted.base.BaseView
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.login.WelcomeActivity
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The panels and view states the screens are built from: a panel's presenter and taps, state changes. */
@RunWith(RobolectricTestRunner::class)
class PanelsAndStatesTest {
    private class CountingPresenter : Presenter<BaseView>() {
        var starts = 0
        /**
         * Counts onStart calls, so repeated starts show.
         */
        override fun onStart() { starts++ }
    }

    private class Panel(private val presenter: CountingPresenter, keepOpen: Boolean) : BaseSlidingPanel() {
        override val layoutRes = R.layout.layout_onboarding_number
        /**
         * Set in init, so the panel is already not cancelable when show() runs.
         */
        init { cancelable = !keepOpen }
        override fun onCreate() = registerPresenter(presenter, this)
    }

    /**
     * Advances the main looper's clock so delayed work and animations run.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aPanelStartsItsPresenterOnceAndOnlyFollowsTheActivityWhileShown() {
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val presenter = CountingPresenter()
        val panel = Panel(presenter, keepOpen = false)
        panel.show(controller.get())
        // Showing the panel starts its presenter right away.
        assertEquals(1, presenter.starts)

        panel.hide()
        // Lets the hide finish before the activity goes through a stop and start.
        idle(400)
        // A hidden panel must not follow the activity's start again.
        controller.pause().stop().start().resume()
        assertEquals(1, presenter.starts)
    }

    @Test
    fun aPanelMadeNotCancelableBeforeShowStaysOnATapOutside() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        Panel(CountingPresenter(), keepOpen = true).show(activity)
        // The panel's wrapper is the last child added to the content view.
        val wrapper = content.getChildAt(content.childCount - 1) as ViewGroup
        wrapper.getChildAt(0).performClick() // the dimmed overlay
        idle(400)
        // The wrapper is still attached after the tap.
        assertEquals(content, wrapper.parent)
    }

    @Test
    fun viewStatesSkipUnknownStatesQueueAReturnAndShowFadedViewsAgain() {
        // The views are on a screen, as the states' views are: a transition ends through one of them.
        val content = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content)
        val a = View(content.context).also { content.addView(it) }
        val b = View(content.context).also { content.addView(it) }
        val states = ViewStates()
        states.create(1).add(a)
        states.create(2).add(b)
        // A state with no views.
        states.create(3)
        states.goto(1)
        idle(400)

        // 99 was never created, so it is ignored and the next goto proceeds from state 1.
        states.goto(99)
        states.goto(2)
        idle(400)
        assertEquals(2, states.currentStateId)

        // Back to 1 and, mid-way, to 2 again: the transition ends on 2.
        states.goto(1)
        // Requested while the move to 1 is still running.
        states.goto(2)
        // Enough time for both transitions to end.
        idle(1000)
        assertEquals(2, states.currentStateId)
        // 1 faded out a (a plain view stays VISIBLE at alpha 0); going back without animation shows it.
        states.goto(1, animate = false)
        idle(400)
        assertEquals(1f, a.alpha)

        // A state without views still becomes current.
        states.goto(3)
        idle(400)
        assertEquals(3, states.currentStateId)
    }
}
