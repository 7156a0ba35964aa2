package com.privivik.japanese.view.furiganaview

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FuriganaViewTest {

    private fun shown(text: String): List<Pair<String, String>> {
        val view = FuriganaView(RuntimeEnvironment.getApplication())
        view.text = text
        return view.segments.map { it.base to it.reading }
    }

    @Test
    fun markedWordsCarryTheirReadingAndPlainTextNone() {
        // the three forms convertToFurigana writes: reading + romaji, reading only, romaji only
        assertEquals(
            listOf("日本" to "にほん", "語" to "ご", "で" to "", "す" to "", "です" to "", "。" to ""),
            shown("{日本;にほん;nihon}{語;ご}です{です;;desu}。")
        )
        // an unclosed brace is plain text
        assertEquals(listOf("{" to "", "猫" to ""), shown("{猫"))
    }
}
