/*
 * Touch events build the strokes. A down starts a new Ink, which is added to inks at once so it
 * shows while it is drawn; moves append points; an up ends the stroke and calls onDrawingChanged;
 * a cancel drops it. onDrawingChanged hands a copy of the stroke list to the callback, and
 * subclasses may override it. Times count from the down of the first stroke on an empty canvas.
 */
package com.privivik.japanese.view.handwrite

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.privivik.japanese.listener.HandWriteCVCallback

/**
 * A canvas for handwriting: each finished stroke is kept as an [Ink], and after each stroke (or
 * undo) the whole drawing is handed to the callback with the canvas size, for recognition.
 */
open class HandWriteCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    protected val inks: MutableList<Ink> = ArrayList()
    private var currentInk: Ink? = null
    /**
     * Reset only when the canvas is empty, so the first point of the first stroke is at time 0.
     */
    private var startTime = 0L
    private var writeCVCallback: HandWriteCVCallback? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 6 * resources.displayMetrics.density
    }

    fun setWriteCVCallback(callback: HandWriteCVCallback?) {
        writeCVCallback = callback
    }

    open fun clearCanvas() {
        inks.clear()
        currentInk = null
        invalidate()
    }

    /** Takes back the last stroke; the remaining drawing is recognised again. */
    fun undo() {
        if (inks.isEmpty()) return
        inks.removeAt(inks.size - 1)
        invalidate()
        // An undo that empties the canvas does not reach the callback.
        if (inks.isNotEmpty()) onDrawingChanged()
    }

    /** Runs after a stroke is finished or taken back while strokes remain. */
    protected open fun onDrawingChanged() {
        // A new list, so strokes added later do not change the one handed over; the Ink objects
        // themselves are shared.
        writeCVCallback?.onSearchResult(width, height, ArrayList(inks))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (inks.isEmpty()) startTime = event.eventTime
                currentInk = Ink().also {
                    it.add(event.x, event.y, event.eventTime - startTime)
                    inks.add(it)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                currentInk?.let { ink ->
                    for (h in 0 until event.historySize) {
                        ink.add(event.getHistoricalX(h), event.getHistoricalY(h), event.getHistoricalEventTime(h) - startTime)
                    }
                    ink.add(event.x, event.y, event.eventTime - startTime)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Without a preceding down, currentInk is null, but the drawing is still reported.
                currentInk?.add(event.x, event.y, event.eventTime - startTime)
                currentInk = null
                onDrawingChanged()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled stroke is removed and never reported.
                currentInk?.let { inks.remove(it) }
                currentInk = null
            }
        }
        invalidate()
        // Returning true keeps the gesture here, so move and up events arrive.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (ink in inks) {
            val points = ink.points
            if (points.isEmpty()) continue
            val path = Path()
            path.moveTo(points[0].x, points[0].y)
            // A one-point stroke gets a tiny segment so the round cap draws a dot.
            if (points.size == 1) path.lineTo(points[0].x + 0.1f, points[0].y)
            for (i in 1 until points.size) path.lineTo(points[i].x, points[i].y)
            canvas.drawPath(path, paint)
        }
    }
}
