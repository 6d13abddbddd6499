package com.getkeepsafe.unlisted.base

import io.reactivex.disposables.CompositeDisposable

/**
 * A presenter for an MVP paradigm.
 */
open class Presenter<T: BaseView> {

  /**
   * Replaced on each disposeAll, so callers should read it at the moment they add a subscription,
   * not keep a reference.
   */
  var disposables: CompositeDisposable = CompositeDisposable()
    protected set

  var view: T? = null
    protected set

  fun start(view: T) {
    this.view = view
    onStart()
  }

  /**
   * Called when the presenter is no longer needed.
   * This will dispose of any subscriptions and clear out any cached views.
   */
  fun stop() {
    disposeAll()
    // The view is cleared before onStop runs, so onStop overrides must not depend on view.
    view = null

    onStop()
  }

  /**
   * This method will cancel all subscriptions of the presenter.
   */
  fun disposeAll() {
    // clear disposes the current subscriptions, and a fresh container is created so later
    // subscriptions still work.
    disposables.clear()
    disposables = CompositeDisposable()
  }

  /**
   * Called when a view is attached to the presenter.
   */
  open fun onStart() {

  }

  /**
   * Called when the presenter is stopped.
   */
  open fun onStop() {

  }
}
