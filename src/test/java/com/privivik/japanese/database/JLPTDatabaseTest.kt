/*
 * Reads the bundled JLPT word database through its singleton and checks paging by level and the
 * choices offered in a quiz. The singleton is closed after each test so that the next one opens it
 * again.
 */
package com.privivik.japanese.database

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JLPTDatabaseTest {
    /**
     * A getter, so after closeInstance the next use opens a new instance.
     */
    private val db get() = JLPTDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun close() = JLPTDatabase.closeInstance()

    @Test
    fun everyLevelListsItsWordsFromTheBundledDatabase() {
        for (level in 1..5) {
            val words = db.getJLPTWord("N$level", 1)
            assertTrue("N$level", words.size >= 3)
            assertTrue(words.all { it.level == level && !it.word.isNullOrEmpty() && !it.phonetic.isNullOrEmpty() })
            // Each level in the bundled data fits on a single page.
            assertEquals(1, db.getPageWordJLPT("N$level"))
        }
        // Page 0 returns every word of the level, not one page of it.
        val n5 = db.getJLPTWord("N5", 0) // page 0: the whole level
        assertEquals("Nhật Bản", n5.first { it.word == "日本" }.mean)
        // A word may carry no meaning of its own.
        assertEquals(null, n5.first { it.word == "小さい" }.mean) // looked up in the dictionary instead
        // Page 2 is empty, since each level has only one page.
        assertTrue(db.getJLPTWord("N5", 2).isEmpty())
    }

    @Test
    fun quizChoicesComeFromOtherWordsOfTheLevelWithAMeaning() {
        // Two wrong choices are drawn from the level, and the word's own meaning is never among
        // them.
        val means = db.getRandomMeans("日本", "N5", "mean")
        assertEquals(2, means.size)
        assertFalse(means.contains("Nhật Bản"))
    }
}
