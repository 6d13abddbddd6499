/*
 * Developer screen with one switch per switchboard experiment. The list is read once, in onCreate,
 * and is not refreshed while the screen is open. Flipping a switch stores an override for that
 * experiment's name.
 */
package com.getkeepsafe.unlisted.settings.developer

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.unlistedmobile.unlisted.R

/**
 * Lists the switchboard experiments with a toggle each; a toggle stores an override for that
 * experiment.
 */
class SwitchboardActivity : AppCompatActivity() {

    /**
     * This activity is not a BaseActivity, so it reaches the app's objects by casting the
     * application itself.
     */
    val app: App
        get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switchboard)

        val list = findViewById<LinearLayout>(R.id.switchboard_list)
        val experiments = app.switchboardProvider.getExperiments()
        findViewById<TextView>(R.id.switchboard_text_empty).setViewVisibleOrGone(experiments.isEmpty())

        experiments.forEach { experiment ->
            val toggle = SwitchCompat(this)
            // An experiment named "x" with cohort "b" is labelled "x (b)"; with no cohort, only
            // the name is shown.
            toggle.text = if (experiment.cohort != null) "${experiment.name} (${experiment.cohort})" else experiment.name
            toggle.isChecked = experiment.active
            // The listener is attached after isChecked is set, so showing the current state
            // doesn't store an override.
            toggle.setOnCheckedChangeListener { _, isChecked ->
                app.switchboardProvider.override(experiment.name, isChecked)
            }
            list.addView(toggle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
