package com.privivik.japanese.view.handwrite

import android.graphics.PointF

/**
 * One pen stroke: its points in canvas pixels and, for each point, the milliseconds since the
 * drawing began.
 */
class Ink {
    val points: MutableList<PointF> = ArrayList()
    val times: MutableList<Long> = ArrayList()

    fun add(x: Float, y: Float, time: Long) {
        points.add(PointF(x, y))
        times.add(time)
    }
}
