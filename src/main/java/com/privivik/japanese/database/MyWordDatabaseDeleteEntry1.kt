/*
 * A Runnable that deletes the entry row with the given id, bound as an argument. SQLite and
 * illegal-state errors are printed and otherwise ignored.
 */
package com.privivik.japanese.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

internal class MyWordDatabaseDeleteEntry1(
    private val db: SQLiteDatabase,
    private val id: Int
) : Runnable {
    override fun run() {
        try {
            db.delete("entry", "id=?", arrayOf(id.toString()))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

}
