package com.getkeepsafe.unlisted.base

import android.app.Service
import com.getkeepsafe.unlisted.App

/**
 * A service that reaches the app's objects the same way BaseActivity does.
 */
abstract class BaseService : Service() {

  /**
   * Throws ClassCastException if the application object is not an App.
   */
  val app: App get() = application as App
}
