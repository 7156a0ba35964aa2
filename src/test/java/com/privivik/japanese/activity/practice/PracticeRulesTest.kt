/*
 * Runs the practice view model against the bundled JLPT database and a notebook database, with no
 * app screens. The helper answer() marks the current question with setRemember and then moves on
 * with next(), as a quiz does after each answer. Writes land asynchronously, so each check polls
 * through waitFor. The checks show that the remember flag reaches the list the quiz was built from
 * and no other.
 */
package com.privivik.japanese.activity.practice

import android.app.Application
import android.os.Looper
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PracticeRulesTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        // Both databases are singletons. Closing them lets the next test open a fresh instance on
        // its own application.
        JLPTDatabase.closeInstance()
        MyWordDatabase.closeInstance()
    }

    private fun waitFor(check: () -> Boolean): Boolean {
        // Each try first idles the main looper so that posted work runs, then checks. With 100
        // tries 20 ms apart, it waits about two seconds and checks once more at the end.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return true; Thread.sleep(20) }
        return check()
    }

    // A quiz answers the current question, then moves to the next one at once (SelectListenPracticeFragment)
    private fun answer(viewModel: PracticeViewModel, remember: Int) {
        viewModel.setRemember(context, remember)
        viewModel.next()
    }

    @Test
    fun theRememberFlagIsStoredForTheAnsweredWordInItsOwnList() {
        val jlpt = JLPTDatabase.getInstance(context)
        fun remembered() = jlpt.getJLPTWord("N5", 1).filter { it.remember == 1 }.map { it.word }
        val quiz = PracticeViewModel(context).apply { type = PRACTICE_TYPE.JLPT_WORD }
        // Only id, word and remember are carried into the quiz's entries.
        quiz.mEntries.value = jlpt.getJLPTWord("N5", 1).map { Entry(id = it.id, word = it.word, remember = it.remember) }
        // One next() before any answer loads the first question into quiz.entry.
        quiz.next()
        val first = quiz.entry!!.word
        answer(quiz, 1) // right
        assertTrue(waitFor { remembered() == listOf(first) })
        // The second word gets 0 and the third gets 1, so the remembered list ends with the first
        // and third words: two in all.
        answer(quiz, 0) // wrong: the second word was not remembered, nothing changes
        answer(quiz, 1)
        assertTrue(waitFor { remembered().size == 2 && first in remembered() })

        // a notebook's quiz writes to the notebook
        val notebook = MyWordDatabase.getInstance(context)
        val idCategory = notebook.insertCategory(Category().apply { name = "Trip"; date = "Mon, 1 Jan 2024" })
        listOf("水", "日本").forEach { notebook.insertEntry(Entry(idCategory = idCategory, idEntry = "1", word = it, mean = "m", date = "Mon, 1 Jan 2024")) }
        val entries = PracticeViewModel(context).apply { type = PRACTICE_TYPE.ENTRY }
        // Order 2 sorts by word, and 日本 sorts ahead of 水, so 日本 is the first question and the one
        // answered right.
        entries.mEntries.value = notebook.getEntries(idCategory, -1, 2)
        entries.next()
        answer(entries, 1)
        // 日本 has remember 1 and 水 keeps 0, read back in the same order.
        assertTrue(waitFor { notebook.getEntries(idCategory, -1, 2).map { it.word to it.remember } == listOf("日本" to 1, "水" to 0) })
        // The notebook quiz left the JLPT list as it was: still two remembered.
        assertTrue(remembered().size == 2)
    }
}
