/*
 * Binds the ten color swatches and the done button in the settings panel to the presenter and
 * carries out the presenter's requests. A tap marks one swatch selected and passes its tag to the
 * presenter as the color name. Applying a color stores the matching theme and restarts the
 * settings activity with the colors panel open. Closing only hides the sliding panel.
 */
package com.getkeepsafe.unlisted.settings.colors

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.settings.SettingsActivity
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.unlistedmobile.unlisted.R

class ColorsViewImpl(private val activity: SettingsActivity,
                     private val slidingPanel: SlidingPanel,
                     private val view: View,
                     private val presenter: ColorsPresenter) : ColorsView {
    /**
     * Each swatch's tag must be a String naming its color: the click handler casts it with as
     * String, which throws otherwise, and setSelectedColor compares against it.
     */
    private val colors = arrayOf(
            view.findViewById<ImageView>(R.id.colors_image_purple),
            view.findViewById(R.id.colors_image_violet),
            view.findViewById(R.id.colors_image_blue),
            view.findViewById(R.id.colors_image_light_blue),
            view.findViewById(R.id.colors_image_green),
            view.findViewById(R.id.colors_image_gold),
            view.findViewById(R.id.colors_image_orange),
            view.findViewById(R.id.colors_image_pink),
            view.findViewById(R.id.colors_image_brown),
            view.findViewById(R.id.colors_image_black))

    init {
        colors.forEach { imageView ->
            imageView.setOnClickListener {
                // Clears every swatch first so exactly one is left selected after the tap.
                colors.forEach { it.isSelected = false }

                it.isSelected = true
                presenter.onColorSelected(it.tag as String)
            }
        }

        view.findViewById<Button>(R.id.colors_button_done).setOnClickListener {
            presenter.onDoneClick()
        }
    }

    override val themeColor: String?
        get() = activity.themeColor

    override val line: Line?
        get() = activity.line

    override fun setSelectedColor(color: String) {
        // Selects the swatch whose tag equals color; if no tag matches, every swatch ends up
        // unselected.
        colors.forEach { imageView ->
            imageView.isSelected = imageView.tag == color
        }
    }

    override fun close() {
        slidingPanel.hide()
    }

    override fun applyColor(color: String) {
        val prefs = activity.app.themeSettings
        val newTheme = AppTheme.fromColor(color)

        prefs.theme = newTheme
        // Restart the settings screen so the new theme is applied, reopening the colors panel
        val intent = Intent(activity, SettingsActivity::class.java).apply {
            putExtra(SettingsActivity.START_WITH_COLORS_SLIDER, true)
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_no_fade)
        // Finishes the current instance so only the restarted one, built with the new theme,
        // remains.
        activity.supportFinishAfterTransition()
    }
}
