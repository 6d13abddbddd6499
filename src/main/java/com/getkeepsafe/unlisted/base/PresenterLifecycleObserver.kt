/*
 * Binds a presenter to a lifecycle: on each ON_START it starts the presenter with the fixed view,
 * and on each ON_STOP it stops it.
 */
package com.getkeepsafe.unlisted.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class PresenterLifecycleObserver<T: BaseView>(
        private val presenter: Presenter<T>,
        private val view: T
) : LifecycleObserver {

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onStart() = presenter.start(view)

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onStop() = presenter.stop()
}
