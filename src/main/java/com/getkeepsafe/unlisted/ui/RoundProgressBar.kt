/*
 * Draws a stroked circular arc whose sweep shows a progress value, where 1.0 is a full circle.
 * Setting progress draws the value at once and cancels any running animation. animate makes onDraw
 * interpolate linearly from start to end over the given duration, redrawing itself each frame
 * until the time is up.
 */
package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.unlistedmobile.unlisted.R

class RoundProgressBar : View {
    var progress = 0.0f
        set(progress) {
            field = progress
            // A value of zero means no animation is running, which onDraw checks.
            animationStart = 0
            invalidate()
        }

    private val paint = Paint()
    private val rect = RectF()

    private var lineWidth = 8.0f
    private var lineColor = Color.argb(255, 30, 30, 30)

    private var animationStart: Long = 0
    private var animationValueStart = 0.0f
    private var animationValueEnd = 1.0f
    private var animationDuration = 1000L

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyAttrs(attrs)
    }

    fun animate(start: Float, end: Float, duration: Long) {
        animationStart = System.currentTimeMillis()
        animationValueStart = start
        animationValueEnd = end
        animationDuration = duration
        invalidate()
    }

    /**
     * Each attribute falls back to the current field value, so attributes left unset in XML keep
     * the defaults above; recycle returns the TypedArray once it has been read.
     */
    private fun applyAttrs(attrs: AttributeSet) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, 0, 0)
        lineWidth = ta.getDimension(R.styleable.RoundProgressBar_progressLineWidth, lineWidth)
        lineColor = ta.getColor(R.styleable.RoundProgressBar_progressLineColor, lineColor)
        ta.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        val cx = w / 2.0f
        val cy = h / 2.0f
        // Insetting by the full line width keeps the stroke, which is centred on the oval's edge,
        // inside the view. For example, a 100x80 view with an 8px line gives radius 32 and an oval
        // from (18,8) to (82,72).
        val radius  = Math.min(w, h) / 2.0f - lineWidth

        paint.color = lineColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth

        rect.left = cx - radius
        rect.top = cy - radius
        rect.right = cx + radius
        rect.bottom = cy + radius

        var progress = this.progress

        if (animationStart > 0) {
            val elapsed = System.currentTimeMillis() - animationStart
            if (elapsed >= animationDuration) {
                progress = animationValueEnd
                animationStart = 0
            } else {
                // For example, 250 ms into a 1000 ms run from 0 to 1 gives 0.25; invalidate then
                // schedules the next frame.
                val percent = elapsed / animationDuration.toFloat()
                progress = animationValueStart + (percent * (animationValueEnd - animationValueStart))
                invalidate()
            }
        }

        // The arc starts at the top (-90 degrees) and a negative sweep runs counterclockwise, so
        // progress 0.25 fills the top-left quarter.
        canvas.drawArc(rect, -90.0f, -(progress * 360.0f), false, paint)
    }
}
