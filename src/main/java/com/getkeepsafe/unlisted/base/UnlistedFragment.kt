/*
 * Base fragment that ties an optional presenter to the fragment's start and stop, and lets a
 * lazily built navigator handle activity results before the default handling.
 */
package com.getkeepsafe.unlisted.base

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator

open class UnlistedFragment : Fragment(), BaseView, BackPressHandler {

    private var observer: PresenterLifecycleObserver<out BaseView>? = null

    /**
     * Built on first access by casting the host activity to AppCompatActivity, so it must only be
     * read while the fragment is attached.
     */
    protected val navigator: UnlistedNavigator by lazy {
        val activity = activity as AppCompatActivity
        UnlistedNavigator(activity, this)
    }

    protected val app
        get() = this.activity?.application as App

    /**
     * Only one observer is kept; a later call replaces the earlier one.
     */
    protected fun <T: BaseView> registerPresenter(presenter: Presenter<T>, view: T) {
        observer = PresenterLifecycleObserver(presenter, view)
    }

    override fun close() {}

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass sees the result only when the navigator returns false.
        if (!navigator.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        observer?.onStart()
    }

    override fun onStop() {
        // The observer is stopped before super.onStop, mirroring onStart, where it starts after
        // super.onStart.
        observer?.onStop()
        super.onStop()
    }
}
