/*
 * Lists easy news through GetNewsHelper's API and passes the ids to DownloadNewsWorker. It then
 * checks that every listed story is stored in MyWordDatabase.
 */
package com.privivik.japanese.workers

import android.app.Application
import androidx.work.Data
import androidx.work.ListenableWorker
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.utils.news.GetNewsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadNewsWorkerTest {
    @Test
    fun listedNewsAreDownloadedForReadingOffline() {
        val ids = GetNewsHelper.privivikApi.getNewsEasy(1, 2).blockingFirst().results!!.map { it.id }
        val db = MyWordDatabase.getInstance(RuntimeEnvironment.getApplication())
        val input = Data.Builder().putStringArray(DownloadNewsWorker.ARGUMENT_NEWS_ID, ids.toTypedArray())
            .putBoolean(DownloadNewsWorker.ARGUMENT_NEWS_TYPE, true).build()
        assertEquals(ListenableWorker.Result.success(), runWorker(DownloadNewsWorker::class.java, input))
        // The size is checked after the worker has run, so an empty list fails here instead of
        // letting the loop below pass without checking anything.
        assertEquals(2, ids.size)
        ids.forEach { assertTrue(db.isExistsNews(it!!)) }
        // Closed at the end of the test, since this class has no @After.
        MyWordDatabase.closeInstance()
    }
}
