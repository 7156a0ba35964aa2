package com.privivik.japanese.fragment.search

import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A kanji drawn on the search tab's handwriting sheet, recognised by the server or on the phone. */
@RunWith(AppHostRunner::class)
class HandwritingTest {
    private val host by lazy { AppHost() }

    // 大 as a hand draws it, in a 109 x 109 box: the bar, the left sweep, the right sweep
    private val big = listOf(
        listOf(15f to 40f, 55f to 40f, 95f to 40f),
        listOf(55f to 10f, 55f to 40f, 35f to 70f, 20f to 95f),
        listOf(55f to 40f, 75f to 68f, 95f to 95f),
    )

    private fun drawBigAndPickTheFirstCandidate(sheet: String) {
        host.tap(R.id.btn_handwrite)
        assertTrue(host.runUntil { sheet in host.fragments() })
        val canvas = host.view(R.id.canvas_view)
        val scale = minOf(canvas.width, canvas.height) / 109f
        for (stroke in big) host.drag(R.id.canvas_view, *stroke.map { (x, y) -> x * scale to y * scale }.toTypedArray())
        // the candidates come first on the sheet, best first
        assertTrue(host.report(), host.runUntil { host.texts().first() != "Keyboard" })
        assertEquals("大", host.texts().first())
        host.tap(text = "大")
        host.tap(R.id.button_keyboard_dialog)
        assertTrue(host.report(), host.runUntil { "大" in host.texts() })
    }

    @Test
    fun drawnKanjiGoesToTheQueryOnline() {
        host.firstRun()
        drawBigAndPickTheFirstCandidate("HandwrittenBSDF")
    }

    @Test
    fun drawnKanjiGoesToTheQueryOffline() {
        host.firstRun()
        host.offline()
        drawBigAndPickTheFirstCandidate("HandwrittenOfflineBSDF")
    }
}
