package com.getkeepsafe.unlisted

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android would: the manifest's launcher activity, then each activity that the
 * showing one starts, until none has been started for a while.
 */
object Launcher {
    /** A device has an id, which sign-up and log-in send; Robolectric's has none. */
    fun setUpDevice() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    fun start(quietMillis: Long = 4000, timeoutMillis: Long = 40000): Activity {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The package's MAIN/LAUNCHER activity; first() throws if there is none.
        var activity = launch(main.setClassName(app, app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name))
        val end = System.currentTimeMillis() + timeoutMillis
        var lastStart = System.currentTimeMillis()
        // Stops after quietMillis with no new start (4 s by default), or at timeoutMillis (40 s)
        // in all. The last activity launched is returned.
        while (System.currentTimeMillis() - lastStart < quietMillis && System.currentTimeMillis() < end) {
            // idleFor advances the main looper clock and runs posted work; the sleep gives io
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            // Intents for other apps (no component of ours) are left to them.
            val next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName } ?: continue
            activity = launch(next)
            lastStart = System.currentTimeMillis()
        }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The texts of the shown text views, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A hidden group hides all its children. Buttons and edit texts count as text views; blank
        // texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
