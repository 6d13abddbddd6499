package com.getkeepsafe.unlisted.navigation

import android.app.Activity
import android.content.Intent
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.login.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Results of screens opened for one, as the activities hand them to their navigator. */
@RunWith(RobolectricTestRunner::class)
class UnlistedNavigatorTest {
    @Test
    fun aResultThatOnlyAnotherScreensListenerSeesWaitsForItsOwn() {
        val navigator = UnlistedNavigator(Robolectric.buildActivity(WelcomeActivity::class.java).setup().get())
        val other = navigator.listenForResult(Screen.ADD_CONTACT).test()
        // Results are shared by every navigator in the process, and screens that earlier tests left
        // open still listen for theirs: the result here is of a screen that none listens for.
        navigator.onActivityResult(Screen.ADD_FORWARDING_NUMBER.ordinal, Activity.RESULT_OK, Intent().putExtra("PHONE_NUMBER", "+12125550101"))
        other.assertNoValues()

        // Subscribing after the result was delivered still receives it: the result waited for a
        // listener of its own screen.
        val chosen = navigator.listenForResult(Screen.ADD_FORWARDING_NUMBER).test()
        // Listeners are shared across the process, so both are disposed before later tests run.
        other.dispose()
        chosen.dispose()
        assertEquals("+12125550101", chosen.values().single().data?.getString("PHONE_NUMBER"))
    }
}
