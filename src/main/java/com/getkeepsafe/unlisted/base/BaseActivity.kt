/*
 * Shared base for the app's activities. On create it builds a navigator and picks a theme: the
 * THEME intent extra if present, otherwise the app's theme settings. It applies that theme only
 * when the current theme's applyColor attribute is nonzero. Activity results go first to the
 * payments provider, then to the navigator, and reach the framework only when neither handles
 * them. Presenters registered here start and stop with the activity's lifecycle.
 */
package com.getkeepsafe.unlisted.base

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ContentFrameLayout
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.google.android.material.snackbar.Snackbar
import com.unlistedmobile.unlisted.R

abstract class BaseActivity : AppCompatActivity(), BaseView {

  private var debugMenuLaunched = false
  private var debugMenuAvailable = false
  private lateinit var shakeSensorListener: SensorEventListener

  lateinit var navigator: UnlistedNavigator
    private set

  /**
   * This is set only when the theme is applied in onCreate. If applyColor resolved to zero it
   * stays uninitialized, and reading it throws.
   */
  lateinit var themeColor: String
    private set

  val app: App get() = application as App

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    navigator = UnlistedNavigator(this)

    // An explicit THEME extra overrides the stored app setting, for this activity only.
    val theme = if (intent.hasExtra(THEME)) {
      val colorString = intent.getStringExtra(THEME)
      AppTheme.fromColor(colorString)
    } else {
      app.themeSettings.theme
    }

    val tv = TypedValue()
    this.theme.resolveAttribute(R.attr.applyColor, tv, true)
    // The style is applied only when the activity's theme sets applyColor to a nonzero value;
    // otherwise the manifest theme stays as it is.
    if (tv.data != 0) {
      this.theme.applyStyle(theme.theme, true)
      this.themeColor = theme.title
    }
  }

  override fun onStart() {
    super.onStart()
    if (debugMenuAvailable) {
      debugMenuLaunched = false
      val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
      sensorManager.registerListener(shakeSensorListener,
          sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          SensorManager.SENSOR_DELAY_GAME)
    }
  }

  override fun onStop() {
    super.onStop()
    if (debugMenuAvailable) {
      val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
      sensorManager.unregisterListener(shakeSensorListener)
    }
  }

  protected fun <T : BaseView> registerPresenter(
      presenter: Presenter<T>, view: T
  ) {
    // The presenter starts on each ON_START and stops on each ON_STOP; an observer added after
    // start is still brought up to the current lifecycle state.
    lifecycle.addObserver(PresenterLifecycleObserver(presenter, view))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Handlers are tried in order, payments before navigation, and the first to return true
    // consumes the result.
    if (app.paymentsProvider.onActivityResult(requestCode, resultCode, data)) {
      return
    }

    if (navigator.onActivityResult(requestCode, resultCode, data)) {
      return
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return when (item?.itemId) {
      // The toolbar home button finishes this activity rather than navigating to a parent.
      android.R.id.home -> {
        finish()
        return true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissionsArray: Array<String>,
      grantResults: IntArray
  ) =
      app.permissions.onRequestPermissionsResult(requestCode, permissionsArray, grantResults)

  override fun close() = finish()


  fun showSnackbar(@StringRes textRes: Int) {
    showSnackbar(getString(textRes))
  }

  fun showSnackbar(text: String) {
    val parent = findViewById<View>(android.R.id.content)
    // When the content frame has a child, the snackbar is anchored on the layout set by
    // setContentView; otherwise it is anchored on the content view itself.
    if (parent is ContentFrameLayout && parent.childCount > 0) {
      Snackbar.make(parent.getChildAt(0), text, Snackbar.LENGTH_SHORT).show()
    } else {
      Snackbar.make(parent, text, Snackbar.LENGTH_SHORT).show()
    }
  }

  companion object {
    const val THEME = "THEME"
  }
}
