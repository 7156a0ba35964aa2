package com.privivik.japanese.view.svgwriter

import android.app.Application
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvgPathParserTest {

    private fun bounds(pathData: String): RectF =
        RectF().also { SvgPathParser.createPathFromPathData(pathData)!!.computeBounds(it, true) }

    @Test
    fun strokePathDataBecomesAPathOverTheSamePoints() {
        assertEquals(RectF(10f, 20f, 90f, 70f), bounds("M10,20L90,20L90,70"))
        // relative commands, as in the kanji stroke data: each step starts where the last ended
        assertEquals(RectF(10f, 20f, 60f, 50f), bounds("m10 20 l50 0 l0 30"))
    }

    @Test
    fun unreadableOrEmptyPathDataGivesNoPath() {
        assertNull(SvgPathParser.createPathFromPathData(""))
        assertNull(SvgPathParser.createPathFromPathData("M10,2e"))
    }
}
