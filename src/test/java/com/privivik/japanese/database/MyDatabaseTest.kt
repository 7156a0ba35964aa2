/*
 * Builds dictionary database files from the SQL under stubs/dictionary, selects a dictionary
 * through preferences and opens MyDatabase as the app does. The tests then search words, kanji and
 * grammar in it. install() must run before open(), because open() reads whatever file is already
 * in the databases folder. Changing the dictionary with isChange reopens the singleton and resets
 * its static names and language codes, which the last test checks value by value. The singleton is
 * closed after each test.
 */
package com.privivik.japanese.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.json.GrammarDetail
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyDatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()

    // The file the download would unzip into the databases folder, built from stubs/dictionary
    private fun install(name: String) {
        // The file takes the name that getDatabasePath gives "<name>.db", the path MyDatabase
        // opens.
        val file = context.getDatabasePath("$name.db")
        file.parentFile!!.mkdirs()
        // The schema comes first, so the tables exist before the dictionary's inserts run.
        val sql = File("stubs/dictionary/schema.sql").readText() + File("stubs/dictionary/$name.sql").readText()
        // The text is cut at each ";" that ends a line. Lines starting with "--" are dropped and
        // empty pieces are skipped, so that execSQL gets one statement at a time.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.split(Regex(";\\s*\n")).map { s -> s.lines().filterNot { it.startsWith("--") }.joinToString("\n").trim() }
                .filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
        }
    }

    // The dictionary chosen in ChooseLanguageFragment, then opened as the app does
    private fun open(position: Int, isChange: Boolean = false): MyDatabase {
        // The dictionary position is saved first, because getInstance chooses the database from
        // it.
        PreferencesHelper(context).currentPositionDict = position
        return MyDatabase.getInstance(context, isChange)
    }

    // As SearchViewModel: romaji is turned into kana for the convertQuery argument
    private fun searchWord(db: MyDatabase, q: String) = db.searchJavi(context, q, WanaKanaJava(false).toKana(q), 50)

    @After
    fun close() = MyDatabase.closeInstance()

    @Test
    fun aWordIsFoundByKanjiKanaAndRomaji() {
        // Kanji, kana and romaji all find 日本 as the exact match. The romaji "nihon" becomes kana
        // before the search.
        install("javn3")
        val db = open(0)
        for (q in listOf("日本", "にほん", "nihon")) {
            val words = searchWord(db, q)
            assertEquals(q, "日本", words.first().word)
            assertEquals(q, RESULT_TYPE.MATCHES, words.first().type)
            // Each query also finds 日本語 second, marked as relative.
            assertEquals(q, "日本語", words[1].word) // a longer word starting with it comes after, as relative
            assertEquals(q, RESULT_TYPE.RELATIVE, words[1].type)
        }
        assertTrue(searchWord(db, "学生").first().mean!!.contains("học sinh"))
    }

    @Test
    fun kanjiAreFoundByTheirCharactersAndByTheMeaningOfTheDictionaryLanguage() {
        install("jaen")
        val db = open(1)
        // Each character of the query becomes its own kanji result, in the query's order.
        assertEquals(listOf("日", "本"), db.searchKanji("日本", "日本").map { it.mKanji })
        // outside the Vietnamese dictionary a meaning is looked up in kanji.detail
        assertEquals(listOf("日"), db.searchKanji("sun", "sun").map { it.mKanji })
        // The kanji's details include its stroke count.
        assertEquals(5, db.getKanji("本").mStroke_count)
    }

    @Test
    fun aGrammarPointIsFoundWithItsDetailAndExamples() {
        install("javn3")
        val db = open(0)
        val grammar = db.searchGrammar("てもいい")
        assertEquals("N4", grammar.mLevel)
        val detail = Gson().fromJson(grammar.mDetail, Array<GrammarDetail>::class.java).first()
        // The detail's example ids resolve to exactly one example sentence.
        assertEquals("ここ で 写真 を 撮っ て も いい です。", db.getListExampleByListId(detail.examples).single().content)
        // With true, the first argument is not the grammar text.
        assertEquals("なければならない", db.searchGrammar("2", true).mStruct)
    }

    @Test
    fun changingTheDictionaryReopensTheDatabaseOfThatLanguage() {
        install("javn3")
        install("jaen")
        // With the file present, the Vietnamese dictionary at position 0 is not empty.
        assertFalse(open(0).isEmpty())
        assertEquals("vi", MyDatabase.tranToCode)

        // isChange reopens the database, so the names that follow switch to English.
        val db = open(1, isChange = true)
        assertEquals("jaen", MyDatabase.databaseName)
        assertEquals(listOf("jaen", "enja", "en", "en"), listOf(MyDatabase.jaViName, MyDatabase.viJaName, MyDatabase.tranToCode, MyDatabase.languageApp))
        assertTrue(searchWord(db, "日本").first().mean!!.contains("Japan"))

        // Filipino: the translation code and the app language differ; no file yet means the download is due
        assertTrue(open(5, isChange = true).isEmpty())
        // No file exists for position 5, so isEmpty() is true.
        assertEquals("tl" to "fil-PH", MyDatabase.tranToCode to MyDatabase.languageApp)
    }
}
