/*
 * Exercises the notebook database through its singleton: categories, their entries, and the search
 * history. Dates are written in the "EEE, d MMM yyyy" form and spaced by days, so that date order
 * differs from name order. Deletes act differently by sign-in. With -1 arguments rows are removed,
 * while a signed-in delete of pushed rows only hides them from the lists. Some deletes write on
 * their own thread, so those checks poll with waitFor.
 */
package com.privivik.japanese.database

import android.app.Application
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.Entry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyWordDatabaseTest {
    /**
     * A getter, so after closeInstance a new instance is opened.
     */
    private val db get() = MyWordDatabase.getInstance(RuntimeEnvironment.getApplication())

    // Dates as PlusActivity writes them
    private fun day(daysAgo: Int) =
        SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    /**
     * Returns the new category's id, or -1 when the name is already taken.
     */
    private fun category(name: String, daysAgo: Int = 0) =
        db.insertCategory(Category().apply { this.name = name; date = day(daysAgo) })

    /**
     * Returns true when added and false when the word is already in that category.
     */
    private fun entry(idCategory: Long, word: String, daysAgo: Int = 0) =
        db.insertEntry(Entry(idCategory = idCategory, idEntry = "1", word = word, type = "word", mean = "m", date = day(daysAgo)))

    /**
     * Reads a category with -1 as the second argument, so words from every server key are read.
     */
    private fun words(idCategory: Long, orderBy: Int) = db.getEntries(idCategory, -1, orderBy).map { it.word }

    // getEntries reads right after deleteEntry/deleteAllEntryCategory, whose writes run on their own thread
    private fun waitFor(check: () -> Boolean): Boolean {
        // Plain polling without a looper, because these writes run on another thread: 100 tries 20
        // ms apart.
        repeat(100) { if (check()) return true; Thread.sleep(20) }
        return check()
    }

    @After
    fun close() = MyWordDatabase.closeInstance()

    @Test
    fun categoriesAreAddedRenamedAndSorted() {
        // B is two days old, A five days old, and C is from today.
        val b = category("B", 2)
        val a = category("A", 5)
        category("C", 0)
        assertEquals(-1L, category("A")) // names are unique
        assertEquals(listOf("C", "B", "A"), db.getCategory(true, 0).map { it.name }) // newest first
        assertEquals(listOf("A", "B", "C"), db.getCategory(true, 1).map { it.name }) // oldest first
        // Orders 2 and 3 sort by name, ascending and descending.
        assertEquals(listOf("A", "B", "C"), db.getCategory(true, 2).map { it.name })
        assertEquals(listOf("C", "B", "A"), db.getCategory(true, 3).map { it.name })

        assertTrue(db.renameCategory("Z", a))
        // An empty name is refused, and B keeps its name.
        assertFalse(db.renameCategory("", b))
        assertEquals(listOf("B", "C", "Z"), db.getCategory(true, 2).map { it.name })
        assertTrue(db.getCategory(true, 2).last().update_timestamp > 0) // a rename is stamped for the push
    }

    @Test
    fun deletingACategoryRemovesItsEntriesUnlessASignedInUserMustPushIt() = runBlocking {
        val local = category("local")
        entry(local, "日本")
        // With -1 arguments (no signed-in user), the category and its entry are removed outright.
        db.deleteCategory(-1, local, -1)
        assertTrue(db.getCategory(false, -1).isEmpty())
        assertTrue(db.getEntries(-1, -1, -1).isEmpty())

        // a synced category of a signed-in user is only flagged, with its synced entries
        val synced = category("synced")
        // Marks every listed category as pushed, so that the later delete of "synced" applies the
        // signed-in rule.
        db.pushCategorySuccess(50, 1, db.getCategory(true, -1))
        entry(synced, "大きい")
        db.pushEntrySuccess(70, 1, db.getEntries(synced, 50, -1))
        entry(synced, "小さい") // never pushed: removed outright
        // getCategory(true, ...) no longer lists the category, while getCategory(false, ...) still
        // returns its one row.
        db.deleteCategory(7, synced, 50)
        assertTrue(db.getCategory(true, -1).isEmpty())
        assertEquals(listOf(0), db.getCategory(false, -1).map { it.deleted })
        // Only the pushed entry survives. 小さい was never pushed, so it is gone.
        assertEquals(listOf("大きい"), db.getEntries(-1, -1, -1).map { it.word })
        // The surviving entry is not counted under the deleted category.
        assertEquals(0, db.getNumEntry(synced, 50))
    }

    @Test
    fun entriesAreAddedOncePerCategorySortedAndDeleted() {
        val cat = category("N5")
        val other = category("N4")
        // Entries dated 3, 1 and 2 days ago give 日本, 大きい, 水 newest first. By word, 大 sorts before
        // 日, and 日 before 水.
        assertTrue(entry(cat, "水", 3))
        assertTrue(entry(cat, "日本", 1))
        assertTrue(entry(cat, "大きい", 2))
        // Duplicates are refused only within one category. The same word goes into another
        // category.
        assertFalse(entry(cat, "水")) // same word twice in one category
        assertTrue(entry(other, "水"))
        assertEquals(3, db.getNumEntry(cat, -1))
        assertEquals(listOf("日本", "大きい", "水"), words(cat, 0)) // newest first
        assertEquals(listOf("水", "大きい", "日本"), words(cat, 1))
        assertEquals(listOf("大きい", "日本", "水"), words(cat, 2)) // by word
        assertEquals(listOf("水", "日本", "大きい"), words(cat, 3))
        // none is remembered yet, across all notebooks
        assertEquals(4, db.getEntries(-1, -1, 0, 0).size)

        val water = db.getEntries(cat, -1, 2).last()
        // With -1 arguments the entry is removed. The write is asynchronous, hence waitFor.
        db.deleteEntry(-1, water.id, -1)
        assertTrue(waitFor { words(cat, 2) == listOf("大きい", "日本") })
        // signed in and synced: flagged for the push, hidden from the list
        db.pushEntrySuccess(90, 1, db.getEntries(cat, -1, 2))
        val big = db.getEntries(cat, -1, 2).first()
        // Signed in with a server key, 大きい leaves the category's list but stays in the read across
        // all categories.
        db.deleteEntry(3, big.id, big.server_key)
        assertTrue(waitFor { words(cat, 2) == listOf("日本") })
        assertTrue(db.getEntries(-1, -1, -1).any { it.id == big.id && it.word == "大きい" })

        // The entries of "other" are deleted in one call, again off the calling thread.
        db.deleteAllEntryCategory(-1, db.getEntries(other, -1, -1))
        assertTrue(waitFor { db.getNumEntry(other, -1) == 0 })
    }

    @Test
    fun historyKeepsOneRowPerWordAndTypeNewestFirst() = runBlocking {
        db.addHistory("日本", "word", "javi", -1)
        // The 5 ms pauses give each history row a distinct time, so that newest first is well
        // defined.
        Thread.sleep(5)
        // The surrounding spaces are trimmed away: the row is stored as 水.
        db.addHistory(" 水 ", "word", "javi", -1)
        Thread.sleep(5)
        db.addHistory("日本", "kanji", "javi", -1)
        Thread.sleep(5)
        // The same word and type give no new row; its date is refreshed. The history keeps three
        // rows.
        db.addHistory("日本", "word", "javi", -1) // refreshes the first row's date
        assertEquals(listOf("日本" to "word", "日本" to "kanji", "水" to "word"), db.getHistory(1).map { it.word to it.type })
        // With 23 rows, page 1 holds 20 and page 2 the remaining 3.
        repeat(20) { db.addHistory("w$it", "word", "javi", -1) }
        assertEquals(20, db.getHistory(1).size)
        assertEquals(3, db.getHistory(2).size)
    }
}
