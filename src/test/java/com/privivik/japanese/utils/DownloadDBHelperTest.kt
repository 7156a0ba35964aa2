/*
 * Runs SplashViewModel's download of the javn3 dictionary and checks the result on disk. The model
 * reports progress through downloadState, which the test polls while running the main looper. At
 * the end it expects an unpacked javn3.db holding at least one table, with no zip left beside it.
 * The databases folder is deleted after each test, so every run starts without a dictionary.
 */
package com.privivik.japanese.utils

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.privivik.japanese.activity.SplashViewModel
import com.privivik.japanese.model.DataResource
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadDBHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // SplashViewModel saves into the app's own databases folder, where MyDatabase opens it
    private val folder get() = app.getDatabasePath("javn3.db").parentFile!!

    @After
    fun clean() {
        folder.deleteRecursively()
    }

    @Test
    fun theDictionaryIsDownloadedAndUnzippedIntoTheDatabasesFolder() {
        val model = SplashViewModel(app)
        model.downloadZipFile("javn3")
        var state: DataResource<Int>? = null
        // Polls up to 200 times with 50 ms sleeps, about ten seconds in all. Each pass idles the
        // main looper so work posted to the main thread runs, and the loop stops at the first
        // state that is not LOADING. On a timeout the state is still LOADING or null, and the
        // SUCCESS check fails.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            state = model.downloadState.value
            if (state != null && state.status != DataResource.Status.LOADING) break
            Thread.sleep(50)
        }
        assertEquals(DataResource.Status.SUCCESS, state?.status)
        val db = File(folder, "javn3.db")
        assertTrue(db.isFile)
        assertFalse(File(folder, "javn3.db.zip").exists()) // the archive is removed once unpacked
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("select count(*) from sqlite_master where type = 'table'", null).use { c ->
                c.moveToFirst()
                assertTrue(c.getInt(0) > 0)
            }
        }
    }
}
