/*
 * Blanks the screen while something is near the proximity sensor. A reading at or below the
 * threshold opens a full-screen dialog that swallows touches, and a reading above it dismisses
 * that dialog. The listener is registered only between onStart and onStop. Clearing
 * proximityEnabled removes any cover at once.
 */
package com.getkeepsafe.unlisted.base

import android.app.Dialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.unlistedmobile.unlisted.R
import kotlin.math.abs

open class ProximityOffActivity : BaseActivity() {

  /**
   * The listener only checks this flag before opening a new cover, so the setter must dismiss a
   * cover that is already shown.
   */
  var proximityEnabled = true
    set(value) {
      field = value

      if (!value && turnedOff) {
        turnOn()
      }
    }

  private lateinit var sensorManager : SensorManager
  private lateinit var sensorListener : SensorEventListener
  private var dialog: Dialog? = null
  private var turnedOff = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

    sensorListener = object: SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        if (event.values.isEmpty()) return
        when {
          // For example, a reading of 3 with no cover shown opens one, and a later reading of 5
          // closes it. Further near readings are ignored while turnedOff is true, so only one
          // dialog exists at a time.
          abs(event.values[0]) <= SENSOR_THRESHOLD && !turnedOff && proximityEnabled -> turnOff()
          abs(event.values[0]) > SENSOR_THRESHOLD && turnedOff -> turnOn()
        }
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

      }
    }
  }

  override fun onStart() {
    super.onStart()
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
  }

  override fun onStop() {
    super.onStop()
    sensorManager.unregisterListener(sensorListener)
  }

  override fun onDestroy() {
    super.onDestroy()
    // A cover dialog still open when the activity finishes goes with it.
    dialog?.dismiss()
    dialog = null
  }

  private fun turnOff() {
    turnedOff = true
    dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val layout = FrameLayout(this)
    layout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black_50, null))
    // Consuming every touch makes the cover inert while it is shown.
    layout.setOnTouchListener { _, _ -> true  }
    dialog?.setContentView(layout)
    dialog?.show()
  }

  private fun turnOn() {
    turnedOff = false
    dialog?.dismiss()
    dialog = null
  }

  companion object {
    /**
     * This is compared against the absolute first sensor value; readings of 4 or less count as
     * near.
     */
    private const val SENSOR_THRESHOLD = 4
  }
}
