/*
 * A Runnable that sets deleted and dirty to 0 on the entry row with the given id and leaves the
 * row in place. If no row has that id, nothing changes. SQLite and illegal-state errors are
 * printed and swallowed.
 */
package com.privivik.japanese.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

internal class MyWordDatabaseDeleteEntry2(
    private val db: SQLiteDatabase,
    private val id: Int
) : Runnable {
    override fun run() {
        val values = ContentValues()
        values.put("deleted", 0)
        values.put("dirty", 0)
        try {
            db.update("entry", values, "id=?", arrayOf(id.toString()))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

}
