/*
 * Draws the progress number centred over the thumb, at 12sp in the theme's primary text colour,
 * and widens the top padding by the text size plus 4 px so the number fits above the track.
 */
package com.privivik.japanese.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar that shows its current [value] above the thumb.
 */
class SeekBarIndicated @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatSeekBar(context, attrs) {

    /**
     * Declared before init: Kotlin runs initialisers in order, so textSize is already set when
     * init reads it.
     */
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        color = currentTextColor(context)
    }

    init {
        // Room above the track for the number.
        setPadding(paddingLeft, paddingTop + indicatorPaint.textSize.toInt() + 4, paddingRight, paddingBottom)
    }

    var value: Int
        get() = progress
        set(value) {
            progress = value
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val thumbBounds = thumb?.bounds ?: return
        // The thumb's bounds are relative to where the bar draws it, which is offset by
        // paddingLeft minus thumbOffset.
        val x = paddingLeft - thumbOffset + thumbBounds.exactCenterX()
        // The baseline sits one text size below the top, inside the padding added in init.
        canvas.drawText(value.toString(), x, indicatorPaint.textSize, indicatorPaint)
    }

    private companion object {
        fun currentTextColor(context: Context): Int {
            val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
            try {
                return a.getColor(0, android.graphics.Color.BLACK)
            } finally {
                a.recycle()
            }
        }
    }
}
