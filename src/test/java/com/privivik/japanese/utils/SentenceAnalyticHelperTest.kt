/*
 * Builds the javn3 dictionary database from SQL files and selects it as the current dictionary. It
 * then runs SentenceAnalyticHelper on one sentence without any background thread. The test checks
 * the words, readings and meanings handed to the ListWordCallback. MyDatabase's shared instance is
 * closed after each test, so none carries over to the next.
 */
package com.privivik.japanese.utils

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.ListWordCallback
import com.privivik.japanese.model.data.Word
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SentenceAnalyticHelperTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun close() = MyDatabase.closeInstance()

    @Test
    fun aSentenceGivesDictionaryWordsAndReadingsOfTheRest() {
        // the downloaded Vietnamese dictionary, built from stubs/dictionary
        val file = context.getDatabasePath("javn3.db").apply { parentFile!!.mkdirs() }
        val sql = File("stubs/dictionary/schema.sql").readText() + File("stubs/dictionary/javn3.sql").readText()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.split(Regex(";\\s*\n")).map { s -> s.lines().filterNot { it.startsWith("--") }.joinToString("\n").trim() }
                .filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
        }
        // Position 0 is the one getDatabaseName maps to javn3, the file just built.
        PreferencesHelper(context).currentPositionDict = 0

        var result: List<Word>? = null
        SentenceAnalyticHelper(context, null, object : ListWordCallback {
            override fun execute(listWords: List<Word>) { result = listWords }
        }).executeOnExecutor({ it.run() }, "学生は走った。")
        shadowOf(Looper.getMainLooper()).idle()

        val words = result!!
        // the punctuation is dropped; 学生 is the dictionary entry, the others come from the analyser
        assertEquals(listOf("学生", "は", "走っ", "た"), words.map { it.word })
        assertTrue(words[0].mean!!.contains("học sinh"))
        // the reading in hiragana, none where it equals the surface; the conjugation type as mean
        assertEquals(listOf("がくせい", null, "はしっ", null), words.map { it.phonetic })
        assertEquals("五段・ラ行", words[2].mean)
    }
}
