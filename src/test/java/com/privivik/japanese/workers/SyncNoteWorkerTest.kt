/*
 * Takes a notebook through SyncNoteWorker and back, using a freshly registered account. A push
 * with a bad token must fail and leave the local data alone. A push with deletion empties the
 * local categories. After the sync timestamps are reset, a pull brings back the category and its
 * entry. A last run with no input data shows the worker fails without an account.
 */
package com.privivik.japanese.workers

import android.app.Application
import androidx.work.Data
import androidx.work.ListenableWorker
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.PreferencesHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncNoteWorkerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val db get() = MyWordDatabase.getInstance(context)

    @After
    fun close() = MyWordDatabase.closeInstance()

    @Test
    fun aNotebookPushedToTheServerComesBackAfterTheLocalCopyIsGone() {
        val (userId, token) = newAccount()
        val today = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date())
        val idCategory = db.insertCategory(Category().apply { name = "Trip"; date = today })
        db.insertEntry(Entry(idCategory = idCategory, idEntry = "1", word = "猫", type = "word", mean = "cat", date = today))
        // A local function that captures userId and token, so runs differ only in the token sent
        // and in whether the local notebook is deleted after the push.
        fun sync(deleteAfter: Boolean, withToken: String = token) = runWorker(
            SyncNoteWorker::class.java,
            Data.Builder().putInt(SyncNoteWorker.ARGUMENT_USER_ID, userId).putString(SyncNoteWorker.ARGUMENT_TOKEN, withToken)
                .putBoolean(SyncNoteWorker.ARGUMENT_DELETE_NOTE, deleteAfter).build()
        )

        // a push that the server refuses leaves the local notebook as it is
        assertEquals(ListenableWorker.Result.failure(), sync(deleteAfter = true, withToken = "expired"))
        assertEquals(listOf("猫"), db.getEntries(idCategory, -1).map { it.word })

        // push, then clear the local notebook as a logout does
        assertEquals(ListenableWorker.Result.success(), sync(deleteAfter = true))
        assertEquals(0, db.getCategory(false, -1).size)

        // another device of the same user: nothing synced yet, everything is pulled
        PreferencesHelper(context).apply { timestampCategory = 0; timestampEntry = 0 }
        assertEquals(ListenableWorker.Result.success(), sync(deleteAfter = false))
        // Entries are read under the id of the pulled category, not the idCategory inserted
        // earlier, whose category the deleting push removed.
        val categories = db.getCategory(true, 2)
        assertEquals(listOf("Trip"), categories.map { it.name })
        assertEquals(listOf("猫" to "cat"), db.getEntries(categories[0].id, -1).map { it.word to it.mean })

        // without an account there is nothing to sync
        assertEquals(ListenableWorker.Result.failure(), runWorker(SyncNoteWorker::class.java))
    }
}
