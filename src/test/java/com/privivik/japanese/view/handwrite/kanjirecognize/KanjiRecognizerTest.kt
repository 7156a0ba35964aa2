package com.privivik.japanese.view.handwrite.kanjirecognize

import android.app.Application
import com.privivik.japanese.view.handwrite.Ink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KanjiRecognizerTest {

    // stroke drawings as the dictionary holds them: a group of stroke paths, then the numbers
    private fun svg(vararg strokes: String) =
        "<svg><g>" + strokes.joinToString("") { "<path d=\"$it\"/>" } + "</g><g></g></svg>"

    private fun ink(vararg xy: Float) = Ink().apply {
        for (i in xy.indices step 2) add(xy[i], xy[i + 1], i * 10L)
    }

    @Test
    fun drawnStrokesPickTheKanjiWithTheSameStrokes() {
        val references = listOfNotNull(
            KanjiRecognizer.reference("丨", svg("M54,10v90")),
            KanjiRecognizer.reference("一", svg("m10,54c30,1 60,1 90,0")),
            KanjiRecognizer.reference("二", svg("M25,30L85,30", "M10,80L100,80")),
        )
        // one left-to-right line across the middle of a 300 x 300 canvas
        val one = listOf(ink(30f, 150f, 150f, 152f, 270f, 150f))
        assertEquals(listOf("一", "丨"), KanjiRecognizer.recognize(one, 300, 300, references))
        // two strokes: only the two-stroke kanji is a candidate
        val two = one + ink(30f, 230f, 270f, 230f)
        assertEquals(listOf("二"), KanjiRecognizer.recognize(two, 300, 300, references))
    }
}
