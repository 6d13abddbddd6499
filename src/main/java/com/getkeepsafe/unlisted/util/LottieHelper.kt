/*
 * Recolors an empty-state Lottie animation by registering value callbacks on layer key paths of
 * the given view.
 */
package com.getkeepsafe.unlisted.util

import android.graphics.Color
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback

object LottieHelper {

    fun applyLineColorToEmptyStateAnimation(view: LottieAnimationView, color: Int) {
        // Same RGB as color with alpha 50 of 255, about 20% opaque; for example 0xFF2196F3 gives
        // 0x322196F3.
        val fullCircleColor = Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
        // "**" matches every layer, so all strokes take the color, while the next two set fill
        // colors only under man/eye and circle.
        view.addValueCallback(KeyPath("**"), LottieProperty.STROKE_COLOR, LottieValueCallback(color))
        view.addValueCallback(KeyPath("man", "eye", "**"), LottieProperty.COLOR, LottieValueCallback(color))
        view.addValueCallback(KeyPath("circle", "**"), LottieProperty.COLOR, LottieValueCallback(fullCircleColor))
    }

}
