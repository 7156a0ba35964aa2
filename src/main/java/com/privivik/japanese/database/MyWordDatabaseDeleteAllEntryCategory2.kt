/*
 * A Runnable that deletes every entry row with the idCategory of the first item in entries. That
 * item must be an Entry, and an empty list throws.
 */
package com.privivik.japanese.database

import android.database.sqlite.SQLiteDatabase

import com.privivik.japanese.model.Entry

internal class MyWordDatabaseDeleteAllEntryCategory2(
    private val db: SQLiteDatabase,
    private val entries: List<*>
) : Runnable {
    override fun run() {
        db.execSQL(
            "DELETE FROM " + "entry"
                    + " WHERE " + "id_category" + " = " + (entries[0] as Entry).idCategory
        )
    }

}
