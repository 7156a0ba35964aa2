/*
 * A Runnable that runs up to two statements on the entry table. The ids are read from their
 * mutable holders only when run executes, so later changes to the holders are seen. A value of -1
 * in either holder skips its statement. SQLite and illegal-state errors are printed and otherwise
 * ignored.
 */
package com.privivik.japanese.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import kotlin.jvm.internal.Ref

internal class MyWordDatabaseDeleteAllEntryCategory1(
    private val idCategory: Ref.LongRef,
    private val db: SQLiteDatabase,
    private val serverKeyCategory: Ref.IntRef
) : Runnable {
    override fun run() {
        try {
            if (idCategory.element != -1L) {
                // Deletes only rows of the category whose server_key is -1; rows that have a
                // server key stay.
                db.execSQL(
                    "delete from entry where id_category = " +
                            idCategory.element + " and server_key = -1"
                )
            }
            if (serverKeyCategory.element != -1) {
                // Sets dirty and deleted to 0 on every row of that server-side category.
                db.execSQL(
                    "update entry set dirty = 0, deleted = 0 where server_key_category = "
                            + serverKeyCategory.element
                )
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

}
