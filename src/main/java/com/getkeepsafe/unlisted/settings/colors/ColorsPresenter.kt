/*
 * Holds the chosen theme color, seeding it from the view on start, then applying it and saving it
 * to the view's line when the user picks a color.
 */
package com.getkeepsafe.unlisted.settings.colors

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

class ColorsPresenter(private val linesProvider: LinesProvider) : Presenter<ColorsView>() {
    private lateinit var selectedColor: String

    override fun onStart() {
        // Falls back to "purple" when no view is attached or the view reports no theme color.
        selectedColor = view?.themeColor ?: "purple"
        view?.setSelectedColor(selectedColor)
    }

    fun onColorSelected(color: String) {
        selectedColor = color
        view?.applyColor(selectedColor)

        view?.line?.let {
            linesProvider.setLineColor(it, selectedColor).subscribeInBackground {
            }
        }
    }

    fun onDoneClick() {
        view?.close()
    }
}
