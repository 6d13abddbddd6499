/*
 * Base for dialog fragments that act as views: close dismisses the dialog. A registered presenter
 * is started and stopped directly from the fragment's onStart and onStop rather than through a
 * lifecycle.
 */
package com.getkeepsafe.unlisted.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator

open class BaseDialogFragment: DialogFragment(), BaseView {

  /**
   * Lazy, because activity is only available once the fragment is attached.
   */
  protected val navigator by lazy { UnlistedNavigator(activity as AppCompatActivity, this) }

  protected val app: App get() = activity?.application as App

  private var observer: PresenterLifecycleObserver<out BaseView>? = null

  protected fun <T : BaseView> registerPresenter(
          presenter: Presenter<T>, view: T
  ) {
    // Only one observer is kept; a later call replaces the earlier one.
    observer = PresenterLifecycleObserver(presenter, view)
  }

  override fun close() = dismiss()

  override fun onStart() {
    super.onStart()
    observer?.onStart()
  }

  override fun onStop() {
    observer?.onStop()
    super.onStop()
  }
}
