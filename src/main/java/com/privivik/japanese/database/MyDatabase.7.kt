package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.data.History
import com.privivik.japanese.utils.BaseForm
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava

class MyDatabase : SQLiteOpenHelper {

    // Returns 0 when the word is found directly, 1 when related entries are found, -1 otherwise.
    fun isExistsWord(context: Context, search: String, convertQuery: String): Int {
        var fixQuery = convertQuery

        // Conjugated Japanese input is swapped for its base form only when the surface form itself
        // is not a dictionary word, so listed forms are searched as typed.
        if (LanguageHelper.isJapanese(convertQuery) && !BaseForm.isExistWord(convertQuery, context)) {
            val baseForm = BaseForm.getWordBaseForm(convertQuery, context)
            if (baseForm != convertQuery) {
                fixQuery = baseForm
            }
        }

        fixQuery = fixQuery.replace("\\s+", "").replace("'", "").replace("\"", "")
        var c: Cursor? = null
        var c2: Cursor? = null

        var isExist = -1
        try {
            val sql: String
            sql = if (WanaKanaJava(false).isHiragana(fixQuery)) {
                "phonetic"
            } else {
                "word"
            }

            // If this word is pure Japanese or pure VN
            var q = "select id from javi where $sql MATCH ? LIMIT 1"
            c = readableDatabase.rawQuery(q, arrayOf(fixQuery))
            // A hiragana query that misses the phonetic column is retried against the word column,
            // using the raw search text rather than the normalized query.
            c2 = if (c.count <= 0 && sql == "phonetic") {
                q = "select id from javi where word MATCH ? LIMIT 1"
                readableDatabase.rawQuery(q, arrayOf(search))
            } else {
                // When no retry runs, c2 is the same cursor as c, so closing either closes both.
                c
            }
            // A hit in the vija table also counts as a direct match and returns 0.
            if (c2.count > 0 || isExitWordInViJa(search)) {
                isExist = 0
                c2.close()
                return isExist
            }

            // if not pure Japanese or pure VN
            val fixQuery2 = convertUpperCase(convertQuery)
            val hiragana: String
            // Hiragana input is replaced by the word whose reading it is; with no such word the
            // reading itself is kept.
            hiragana = if (LanguageHelper.isHiragana(fixQuery2)) {
                val word = getWordByPhonetic(fixQuery2)
                if (word.isNullOrEmpty()) fixQuery2 else word
            } else fixQuery2
            val isJapanese = LanguageHelper.isJapanese(hiragana)

            // If this is Japanese
            val listSearch: MutableList<String> = ArrayList()
            if (isJapanese) {

                // Add kanji
                val split = hiragana.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val list: MutableList<Int> = ArrayList()
                for (i in 0 until split.size - 1) {
                    val nextWord = split[i + 1]
                    val codePoint = Character.codePointAt(nextWord, 0)
                    if (LanguageHelper.isKanji(codePoint) && listSearch.indexOf(nextWord) == -1) {
                        list.add(i)
                    }
                }
                for (n in list) {
                    listSearch.add(split[n + 1])
                }
                // The whole search text is added as well, split into its words when it contains
                // spaces.
                if (!listSearch.contains(search)) {
                    if (search.contains(" ")) {
                        val a = search.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        listSearch.addAll(listOf(*a))
                    } else {
                        listSearch.add(search)
                    }
                }
                isExist = 1
            } else if (hiragana.contains(" ")) { // This not Japanese
                val list = hiragana.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                listSearch.addAll(listOf(*list))
                if (!listSearch.contains(search)) {
                    listSearch.add(search)
                }
                isExist = 1
            } else {
                // The search text is added only when it differs from the converted text, ignoring
                // case and surrounding spaces, so the same term is not listed twice.
                if (hiragana.trim().toUpperCase() != search.trim().toUpperCase()) {
                    listSearch.add(search)
                }
                listSearch.add(hiragana)
                isExist = 1
            }
            q = searchMultiKanji(hiragana, search)
            c = readableDatabase.rawQuery(q, null)
            c2 = c
            // Everything before this point only sets the provisional 1; an empty result here turns
            // it back into -1.
            if (c.count <= 0) {
                isExist = -1
            }
            c2.close()
            return isExist
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
        return -1
    }

    private fun isExitWordInViJa(search: String): Boolean {
        var c: Cursor? = null
        try {
            val fixQuery = search.replace("\\s+", "").replace("'", "").replace("\"", "")
            val fixQuery2 = fixQuery.toLowerCase()
            val query = LanguageHelper.convertToVN(fixQuery2)
            c = readableDatabase.rawQuery("select id from vija where word MATCH ? LIMIT 1", arrayOf(query))
            return if (c.count > 0) {
                c.close()
                true
            } else {
                c.close()
                false
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            // The cursor was already closed in the branches above; closing it again here has no
            // effect.
            c?.close()
        }
        return false
    }

    val categoryGrammars: List<String>
        get() {
            var c: Cursor? = null
            val list: MutableList<String> = ArrayList()
            try {
                // Rows with a null category are excluded, so every returned string is non-null;
                // with no rows the list is empty.
                c = readableDatabase.rawQuery("SELECT DISTINCT category FROM grammar WHERE category IS NOT NULL", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    list.add(c.getString(c.getColumnIndex("category")))
                    c.moveToNext()
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                c?.close()
            }
            return list
        }

    fun isFieldExist(tableName: String, fieldName: String): Boolean {
        var isExist = false
        var c: Cursor? = null
        try {
            val q = "PRAGMA table_info($tableName)"
            c = writableDatabase.rawQuery(q, null)
            // For an unknown table the cursor has no rows, and getString throws
            // CursorIndexOutOfBoundsException; the catch below turns that into false.
            c.moveToFirst()
            do {
                // Column 1 of table_info holds the column name.
                val name = c.getString(1)
                if (name == fieldName) {
                    isExist = true
                }
            } while (c.moveToNext())
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CursorIndexOutOfBoundsException) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
        return isExist
    }

    fun backupHistory(context: Context) {
        val histories = ArrayList<History>()
        var c: Cursor? = null
        val db = readableDatabase
        try {
            // Each legacy history table is read in full and then dropped, so a second call finds
            // none of them and inserts nothing again.
            if (checkForTableExists("h_word")) {
                c = db.rawQuery("select * from h_word", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("word"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "word"
                    // The dictionary is chosen by the text itself: Japanese text is tagged javi,
                    // anything else vija.
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                db.execSQL("DROP TABLE IF EXISTS h_word")
            }
            if (checkForTableExists("h_kanji")) {
                c = db.rawQuery("select * from h_kanji", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("kanji"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "kanji"
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                db.execSQL("DROP TABLE IF EXISTS h_kanji")
            }
            if (checkForTableExists("h_grammar")) {
                c = db.rawQuery("select * from h_grammar", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("grammar"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "grammar"
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                db.execSQL("DROP TABLE IF EXISTS h_grammar")
            }
            if (checkForTableExists("h_cau")) {
                c = db.rawQuery("select * from h_cau", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("cau"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    // Rows from h_cau are stored with the type "sentence".
                    history.type = "sentence"
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                db.execSQL("DROP TABLE IF EXISTS h_cau")
            }
            if (checkForTableExists("h_translate")) {
                c = db.rawQuery("select * from h_translate", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("txt"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "translate"
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                db.execSQL("DROP TABLE IF EXISTS h_translate")
            }
            // Histories from all tables are inserted in one batch only after every legacy table
            // has been read.
            MyWordDatabase.getInstance(context).insertHistories(histories)
            db.execSQL("DROP TABLE IF EXISTS news_offline")
            db.execSQL("DROP TABLE IF EXISTS news_offline_diff")
            db.execSQL("DROP TABLE IF EXISTS news_readed")
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
    }
}
