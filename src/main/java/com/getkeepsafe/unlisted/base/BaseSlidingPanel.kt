package com.getkeepsafe.unlisted.base

import android.view.View
import android.view.ViewGroup
import com.getkeepsafe.unlisted.ui.SlidingPanel

abstract class BaseSlidingPanel: BaseView {

  protected lateinit var activity: BaseActivity
  protected var cancelable: Boolean = true
    set(value) {
      field = value
      slidingPanel?.cancelable = value
    }
  @set:JvmName("assignOnHide") var onHide: (() -> Unit)? = null
  fun setOnHide(listener: () -> Unit) { onHide = listener }

  protected lateinit var view: View
    private set

  private var slidingPanel: SlidingPanel? = null
  private var lifecycleObserver: PresenterLifecycleObserver<out BaseView>? = null

  abstract val layoutRes: Int

  fun show(
      activity: BaseActivity, parent: ViewGroup = activity.findViewById(android.R.id.content),
      animate: Boolean = true
  ) {
    this.activity = activity
    // A 300 ms slide animation when animated, otherwise the panel appears instantly.
    slidingPanel = SlidingPanel.create(layoutRes, parent,
            SlidingPanel.Origin.BOTTOM, true, openAnimationDuration = if (animate) 300L else 0L)
            .also {
              view = it.view
              it.cancelable = cancelable
              it.setOnHide(this::onHide)
            }
    // onCreate runs after view is assigned, so subclasses may use view and call registerPresenter
    // there; the presenter then starts with the activity's start (at once if it has started)
    // before the panel is shown.
    onCreate()
    slidingPanel?.show()
  }

  fun hide() {
    slidingPanel?.hide()
  }

  protected open fun onCreate() {}

  protected fun <T : BaseView> registerPresenter(presenter: Presenter<T>, view: T) {
    val observer = PresenterLifecycleObserver(presenter, view)
    // The observer is added to the activity's lifecycle, so the presenter follows the activity's
    // start and stop while the panel is shown; hiding the panel removes it.
    activity.lifecycle.addObserver(observer)
    lifecycleObserver = observer
  }

  override fun close() {
    slidingPanel?.hide()
  }

  /**
   * Runs when the panel hides; the caller's callback fires before the presenter is stopped.
   */
  private fun onHide() {
    onHide?.invoke()
    lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
    lifecycleObserver?.onStop()
  }
}
