/*
 * Reads JLPT vocabulary from an SQLite database shipped as an asset and opened through
 * SQLiteAssetHelper, and writes a per-word remember value back to it. Every query uses the table
 * picked by getTableName from MyDatabase.databaseName, so changing that value redirects all reads
 * and writes. A level such as "N3" is reduced to "3" before matching the level column. getJLPTWord
 * and getPageWordJLPT both use pages of 50 rows, so the page count from one matches the pages the
 * other returns.
 */
package com.privivik.japanese.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import com.privivik.japanese.model.data.JLPTWord

class JLPTDatabase(context: Context) : SQLiteAssetHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Pages are 1-based and hold 50 rows; a page of 0 or less returns every word of the level. On
     * an SQLiteException the rows read so far are returned, possibly none.
     */
    fun getJLPTWord(level: String, page: Int): ArrayList<JLPTWord> {
        // Removes every "N", so "N3" becomes "3"; the result goes into the SQL text unquoted.
        val level1 = level.replace("N", "")
        val list = ArrayList<JLPTWord>()
        var cursor: Cursor? = null
        try {
            // Page 3 gives offset 50 * (3 - 1) = 100, so rows 101 to 150 of the level.
            val query: String = if (page > 0) {
                "SELECT * FROM ${getTableName()} where level = $level1 limit 50 offset " + (50 * (page - 1)).toString()
            } else {
                "SELECT * FROM ${getTableName()} where level = $level1"
            }
            cursor = readableDatabase.rawQuery(query, null)
            // With no rows, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the list stays empty.
            cursor.moveToFirst()
            val iId = cursor.getColumnIndex("id")
            val iWord = cursor.getColumnIndex("word")
            val iPhonetic = cursor.getColumnIndex("phonetic")
            val iLevel = cursor.getColumnIndex("level")
            val iRemember = cursor.getColumnIndex("remember")
            val iMean = cursor.getColumnIndex("mean")
            while (!cursor.isAfterLast) {
                list.add(
                    JLPTWord(
                        cursor.getInt(iId),
                        cursor.getString(iWord),
                        cursor.getString(iPhonetic),
                        cursor.getString(iMean),
                        cursor.getInt(iLevel),
                        cursor.getInt(iRemember)
                    )
                )
                cursor.moveToNext()
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            // Also closes the cursor when the query or a read throws.
            cursor?.close()
        }
        return list
    }

    // Number of pages of 50 words for the level; 1 on error.
    fun getPageWordJLPT(level: String): Int {
        val level1 = level.replace("N", "")
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(
                "SELECT id FROM ${getTableName()} where level = ?",
                arrayOf(level1)
            )
            var pages = cursor.count
            // Rounds up: 120 rows give 2 whole pages plus 20 left over, so 3 pages; 100 rows give
            // 2; 0 rows give 0, not 1.
            pages = if (pages % 50 == 0) pages / 50 else pages / 50 + 1
            cursor.close()
            return pages
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // Reached only after a caught exception.
        return 1
    }

    /**
     * Returns up to limit values of column, in random order, from other words of the same level
     * whose mean is not null. Fewer matching rows give a shorter list.
     */
    fun getRandomMeans(
        word: String,
        level: String,
        column: String,
        limit: Int = 2
    ): MutableList<String> {
        val level1 = level.replace("N", "")
        val list = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(
                "SELECT $column FROM ${getTableName()} WHERE word != ? AND level = $level1 AND mean IS NOT NULL ORDER BY RANDOM() LIMIT $limit",
                arrayOf(word)
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                list.add(cursor.getString(cursor.getColumnIndex(column)))
                cursor.moveToNext()
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * True only when the update reports at least one changed row; no matching id or a caught
     * SQLiteException gives false.
     */
    fun setRemember(id: Int, remember: Int): Boolean {
        return try {
            val values = ContentValues()
            values.put("remember", remember)
            writableDatabase.update(
                getTableName(),
                values,
                "id = ?",
                arrayOf(id.toString())
            ) > 0
        } catch (e: SQLiteException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Any value not listed falls back to "word_en".
     */
    private fun getTableName(): String {
        return when (MyDatabase.databaseName) {
            "japh" -> "word_tl"
            "jaid" -> "word_id"
            "jako" -> "word_ko"
            "javn3" -> "word"
            "jatw" -> "word_tw"
            "jacn" -> "word_cn"
            else -> "word_en"
        }
    }

    companion object {

        private var DATABASE_NAME = "jlpt.db"
        private const val DATABASE_VERSION = 1

        @Volatile
        private var jlptDatabase: JLPTDatabase? = null

        /**
         * The first check skips the lock once an instance exists; the second, inside the lock,
         * stops two threads that both passed the first check from each building one.
         */
        fun getInstance(context: Context): JLPTDatabase {

            if (jlptDatabase == null) {
                synchronized(this) {
                    if (jlptDatabase == null) {
                        // Keeps the application context rather than the passed one.
                        jlptDatabase = JLPTDatabase(context.applicationContext)
                    }
                }
            }
            return jlptDatabase as JLPTDatabase

        }

        /**
         * The next getInstance call then builds a new instance.
         */
        fun closeInstance() {
            jlptDatabase?.close()
            jlptDatabase = null
        }
    }

}
