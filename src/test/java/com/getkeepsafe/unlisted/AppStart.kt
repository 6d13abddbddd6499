package com.getkeepsafe.unlisted

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): starts the app under Robolectric
 * against the backend at the `unlisted.server` setting and prints the activity it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Must run before start, because sign-up and log-in send the device id.
        Launcher.setUpDevice()
        val activity = Launcher.start()
        println("Showing: ${activity.javaClass.name}")
        // Each nonblank visible text, indented under the activity name.
        Launcher.texts(activity.window.decorView).forEach { println("  $it") }
    }
}
