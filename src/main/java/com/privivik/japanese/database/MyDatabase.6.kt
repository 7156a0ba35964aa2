package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Word
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor keeps callers from building helpers directly. The file name and schema
 * version 6 are passed to SQLiteOpenHelper, which uses the version to decide on upgrades.
 */
class MyDatabase private constructor(context: Context

) : SQLiteOpenHelper(context, "privivik.db", null, 6) {
    /**
     * Never returns null despite the nullable type. javi favorites come first, then vija
     * favorites. If a query fails, the rows read before the failure are still returned.
     */
    fun getWordFavorite(): MutableList<Word?>? {
        val words: MutableList<Word?> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = this.readableDatabase.rawQuery(
                "SELECT * FROM javi where favorite = 1",
                null
            )
            cursor.moveToFirst()
            // On an empty result isAfterLast is already true, so the loop runs zero times and the
            // list stays empty.
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(cursor.getColumnIndex("id"))
                word.word = cursor.getString(cursor.getColumnIndex("word"))
                word.mean = cursor.getString(cursor.getColumnIndex("mean"))
                word.favorite = cursor.getInt(cursor.getColumnIndex("favorite"))
                word.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                // This flag records which table the row came from. setFavorite and
                // removeAllFavorite need that table name to update the same row.
                word.setJaVi(true)
                words.add(word)
                cursor.moveToNext()
            }
            // The first cursor must be closed before the variable is reused, because the finally
            // block only closes whichever cursor was assigned last.
            cursor.close()
            cursor = this.readableDatabase.rawQuery(
                "SELECT * FROM vija where favorite = 1",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(cursor.getColumnIndex("id"))
                word.word = cursor.getString(cursor.getColumnIndex("word"))
                word.mean = cursor.getString(cursor.getColumnIndex("mean"))
                word.favorite = cursor.getInt(cursor.getColumnIndex("favorite"))
                // vija rows leave phonetic unset; only id, word, mean and favorite are read here.
                word.setJaVi(false)
                words.add(word)
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            // Both exception types are logged and swallowed, so callers cannot tell a failed read
            // from an empty one.
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return words
    }

    /**
     * A getter, so every read of this property runs a new query and builds a new list.
     */
    val grammarFavorite: MutableList<Grammar?>
        get() {
            val grammars: MutableList<Grammar?> =
                ArrayList()
            var cursor: Cursor? = null
            try {
                cursor = this.readableDatabase.rawQuery(
                    "select * from grammar where favorite = 1",
                    null
                )
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    grammars.add(
                        Grammar(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("struct")),
                            cursor.getString(cursor.getColumnIndex("detail")),
                            cursor.getString(cursor.getColumnIndex("level")),
                            cursor.getString(cursor.getColumnIndex("struct_vi")),
                            cursor.getInt(cursor.getColumnIndex("favorite"))
                        )
                    )
                    cursor.moveToNext()
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
            return grammars
        }

    fun getKanjiFavorite(): MutableList<Kanji?>? {
        val kanjis: MutableList<Kanji?> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = this.readableDatabase.rawQuery(
                "SELECT * FROM kanji where favorite = 1",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                kanjis.add(
                    Kanji(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("kanji")),
                        cursor.getString(cursor.getColumnIndex("mean")),
                        cursor.getInt(cursor.getColumnIndex("level")),
                        cursor.getString(cursor.getColumnIndex("on")),
                        cursor.getString(cursor.getColumnIndex("kun")),
                        cursor.getString(cursor.getColumnIndex("img")),
                        cursor.getString(cursor.getColumnIndex("detail")),
                        cursor.getString(cursor.getColumnIndex("short")),
                        cursor.getInt(cursor.getColumnIndex("freq")),
                        cursor.getString(cursor.getColumnIndex("comp")),
                        cursor.getInt(cursor.getColumnIndex("stroke_count")),
                        cursor.getString(cursor.getColumnIndex("compDetail")),
                        cursor.getString(cursor.getColumnIndex("examples")),
                        cursor.getInt(cursor.getColumnIndex("favorite")),
                        cursor.getInt(cursor.getColumnIndex("remember"))
                    )
                )
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return kanjis
    }

    /**
     * Runs on Dispatchers.IO, so callers may call it from the main thread. table, favorite and id
     * are placed into the SQL text as given. An id with no row changes nothing and raises no
     * error.
     */
    suspend fun setFavorite(id: Int, table: String, favorite: Int) {
        withContext(Dispatchers.IO) {
            try {
                this@MyDatabase.readableDatabase?.execSQL(
                    "UPDATE $table " +
                            "SET favorite = $favorite " +
                            "WHERE id = $id"
                )
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only rows whose favorite is currently 1 are written. Failures are logged and swallowed.
     */
    suspend fun removeAllFavorite(table: String) {
        withContext(Dispatchers.IO) {
            try {
                val database = this@MyDatabase.readableDatabase
                // "javi, vija" clears the favorites of both word dictionaries
                if (table == "javi, vija") {
                    database?.execSQL("UPDATE javi SET favorite = $0 WHERE favorite = 1")
                    database?.execSQL("UPDATE vija SET favorite = $0 WHERE favorite = 1")
                } else database?.execSQL("UPDATE $table SET favorite = $0 WHERE favorite = 1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gives at most 10 kanji that have an image, in a fresh random order on every access. Gives
     * fewer if the table has fewer such rows.
     */
    val randomKanji: MutableList<Kanji?>?
        get() {
            val kanjis: MutableList<Kanji?> = ArrayList()
            var cursor: Cursor? = null
            try {
                cursor = this.readableDatabase.rawQuery(
                    "SELECT * FROM kanji WHERE img IS NOT NULL " +
                            "ORDER BY RANDOM() LIMIT 10",
                    null
                )
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    kanjis.add(
                        Kanji(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("kanji")),
                            cursor.getString(cursor.getColumnIndex("mean")),
                            cursor.getInt(cursor.getColumnIndex("level")),
                            cursor.getString(cursor.getColumnIndex("on")),
                            cursor.getString(cursor.getColumnIndex("kun")),
                            cursor.getString(cursor.getColumnIndex("img")),
                            cursor.getString(cursor.getColumnIndex("detail")),
                            cursor.getString(cursor.getColumnIndex("short")),
                            cursor.getInt(cursor.getColumnIndex("freq")),
                            cursor.getString(cursor.getColumnIndex("comp")),
                            cursor.getInt(cursor.getColumnIndex("stroke_count")),
                            cursor.getString(cursor.getColumnIndex("compDetail")),
                            cursor.getString(cursor.getColumnIndex("examples")),
                            cursor.getInt(cursor.getColumnIndex("favorite")),
                            cursor.getInt(cursor.getColumnIndex("remember"))
                        )
                    )
                    cursor.moveToNext()
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return kanjis
        }

    /**
     * The shortest matching word wins. MATCH needs javi to be a full-text table. A null argument
     * is sent as the text "null", because toString on a null String? gives "null". Returns null
     * when nothing matches or the query fails.
     */
    private fun getWordByPhonetic(word: String?): String? {
        var cursor: Cursor? = null
        try {
            cursor = this.readableDatabase.rawQuery(
                "select word from javi where phonetic MATCH ? ORDER BY LENGTH(word) LIMIT 1",
                arrayOf(word.toString())
            )
            // Without this check, reading from an empty cursor throws
            // CursorIndexOutOfBoundsException, which neither catch clause handles.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getString(cursor.getColumnIndex("word"))
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return null
    }
}
