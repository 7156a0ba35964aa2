package com.privivik.japanese.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

/**
 * Any change of DATABASE_VERSION, up or down, reruns onCreate on the existing database through
 * onUpgrade and onDowngrade.
 */
class MyDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, DATABASE_VERSION) {

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    fun getWordMatches(ja: String): List<Word> {
        var jp = convertUpperCase(ja)
        // Quotes are removed because the term is placed inside single-quoted MATCH literals below.
        jp = jp.replace("'".toRegex(), "")
        jp = jp.replace("\"".toRegex(), "")
        val arrWord: MutableList<Word> = ArrayList()
        try {
            val wanaKana = WanaKanaJava(false)
            // Romaji input is turned into kana first, and an all-hiragana result is searched in
            // the phonetic column rather than word.
            val kana = if (wanaKana.isRomaji(jp)) wanaKana.toKana(jp) else jp
            val search: String = if (wanaKana.isHiragana(kana)) "phonetic" else "word"
            var cursor = readableDatabase.rawQuery("select * from javi where $search MATCH '$kana' ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT 1", null)
            // A hiragana term with no phonetic hit is tried once more against the word column.
            if (cursor.count <= 0 && search == "phonetic") cursor = readableDatabase.rawQuery("select * from javi where word MATCH '$kana' ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT 1", null)
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursor.moveToFirst()
            val indexId = cursor.getColumnIndex("id")
            val indexSynsets = cursor.getColumnIndex("synsets")
            val indexOppositeWord = cursor.getColumnIndex("opposite_word")
            val indexWord = cursor.getColumnIndex("word")
            val indexPhonetic = cursor.getColumnIndex("phonetic")
            val indexMean = cursor.getColumnIndex("mean")
            val indexFavorite = cursor.getColumnIndex("favorite")
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(indexId)
                word.word = cursor.getString(indexWord)
                word.phonetic = cursor.getString(indexPhonetic)
                // getColumnIndex gives -1 when the table has no such column, so these optional
                // columns are read only when present.
                if (indexOppositeWord >= 0) {
                    if (cursor.getString(indexOppositeWord) != null) word.oppositeWord = cursor.getString(indexOppositeWord)
                }
                if (indexSynsets >= 0) {
                    if (cursor.getString(indexSynsets) != null) word.synsets = cursor.getString(indexSynsets)
                }
                word.mean = cursor.getString(indexMean)
                word.favorite = cursor.getInt(indexFavorite)
                arrWord.add(word)
                cursor.moveToNext()
            }
            cursor.close()
            // The vija table is searched only when javi gave nothing, with a trailing * so the
            // term matches as a prefix.
            if (arrWord.isEmpty()) {
                val viStrSearch = LanguageHelper.convertToVN(jp)
                cursor = readableDatabase.rawQuery("select * from vija where word MATCH '$viStrSearch*' ORDER BY LENGTH(word) LIMIT 1", null)
                cursor.moveToFirst()
                val indexId1 = cursor.getColumnIndex("id")
                val indexWord1 = cursor.getColumnIndex("word")
                val indexMean1 = cursor.getColumnIndex("mean")
                val indexFavorite1 = cursor.getColumnIndex("favorite")
                while (!cursor.isAfterLast) {
                    val word = Word()
                    word.id = cursor.getInt(indexId1)
                    word.word = cursor.getString(indexWord1)
                    word.mean = cursor.getString(indexMean1)
                    word.favorite = cursor.getInt(indexFavorite1)
                    // Marks a result that came from vija rather than javi.
                    word.jaVi = false
                    arrWord.add(word)
                    cursor.moveToNext()
                }
                cursor.close()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return arrWord
    }

    // Builds a kanji query matching each Japanese character, or the meaning prefix of each word, of query and text
    private fun searchMultiKanji(query: String, text: String, limit: Int = 50): String {
        // The "javn3.db" file is matched on "mean" and any other file on "detail", and results are
        // also ordered by that column's length.
        val search = if (this.databaseName == "javn3.db") "mean" else "detail"
        // Each space-separated item becomes one LIKE prefix clause, except items
        // LanguageHelper.isJapanese accepts, which get one clause per character; every clause is
        // joined with OR.
        var strWhere = if (query.contains(" ")) {
            var strTmp = ""
            val items = query.split(" ")
            items.forEachIndexed { index, item ->
                if (LanguageHelper.isJapanese(item)) {
                    item.forEachIndexed { charIndex, chrRun ->
                        strTmp += if (LanguageHelper.isJapanese(chrRun.toString())) "kanji = '${sqlLiteral(chrRun.toString())}'"
                        else "$search LIKE '${likePrefix(chrRun.toString())}%'"
                        if (charIndex < item.length - 1) {
                            strTmp += " OR "
                        }
                    }
                } else {
                    strTmp += "$search LIKE '${likePrefix(item)}%'"
                }
                if (index < items.size - 1) {
                    strTmp += " OR "
                }
            }
            strTmp
        } else {
            if (LanguageHelper.isJapanese(query)) {
                var strTmp = ""
                query.forEachIndexed { charIndex, chrRun ->
                    strTmp += if (LanguageHelper.isJapanese(chrRun.toString())) "kanji = '${sqlLiteral(chrRun.toString())}'"
                    else "$search LIKE '${likePrefix(chrRun.toString())}%'"
                    if (charIndex < query.length - 1) {
                        strTmp += " OR "
                    }
                }
                strTmp
            } else {
                "$search LIKE '${likePrefix(query)}%'"
            }
        }
        // The text clauses are added only when text differs from query ignoring case and
        // surrounding blanks, so the same terms are not ORed in twice.
        if (text.trim().uppercase(Locale.getDefault()) != query.trim().uppercase(Locale.getDefault())) {
            strWhere += " OR "
            strWhere += if (text.contains(" ")) {
                var strTmp = ""
                val items = text.split(" ")
                items.forEachIndexed { index, item ->
                    if (LanguageHelper.isJapanese(item)) {
                        item.forEachIndexed { charIndex, chrRun ->
                            strTmp += if (LanguageHelper.isJapanese(chrRun.toString())) "kanji = '${sqlLiteral(chrRun.toString())}'"
                            else "$search LIKE '${likePrefix(chrRun.toString())}%'"
                            if (charIndex < item.length - 1) {
                                strTmp += " OR "
                            }
                        }
                    } else {
                        strTmp += "$search LIKE '${likePrefix(item)}%'"
                    }
                    if (index < items.size - 1) {
                        strTmp += " OR "
                    }
                }
                strTmp
            } else {
                if (LanguageHelper.isJapanese(text)) {
                    var strTmp = ""
                    text.forEachIndexed { charIndex, chrRun ->
                        strTmp += if (LanguageHelper.isJapanese(chrRun.toString())) "kanji = '${sqlLiteral(chrRun.toString())}'"
                        else "$search LIKE '${likePrefix(chrRun.toString())}%'"
                        if (charIndex < text.length - 1) {
                            strTmp += " OR "
                        }
                    }
                    strTmp
                } else {
                    "$search LIKE '${likePrefix(text)}%'"
                }
            }
        }
        // Shorter values of the searched column come first, and at most limit rows are returned,
        // 50 by default.
        return "SELECT * FROM kanji WHERE ${strWhere} ORDER BY LENGTH($search) ASC LIMIT $limit"

    }

    fun setRemember(id: Int, remember: Int, type: Int = 0): Boolean {
        try {
            // Type 0 reports true only if a kanji row was updated, type 1 always reports true once
            // the grammar statement runs, and any other type changes nothing and reports false.
            when (type) {
                0 -> {
                    val values = ContentValues()
                    values.put("remember", remember)
                    return writableDatabase.update("kanji", values, "id = ?", arrayOf(id.toString())) > 0
                }
                1 -> {
                    writableDatabase.execSQL("update grammar set remember = $remember where id = $id")
                    return true
                }
                else -> return false
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * A SQLiteException, such as a missing javi table, counts as empty, while an
     * IllegalStateException counts as not empty; the finally block closes the cursor on every
     * path.
     */
    fun isEmpty(): Boolean {
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery("select * from javi LIMIT 1", null)
            return cursor.count <= 0
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return false
        } finally {
            cursor?.close()
        }
        return true
    }

    /**
     * Doubles single quotes, the SQL way of writing a quote inside a string literal, so "it's"
     * becomes "it''s".
     */
    private fun sqlLiteral(value: String): String = value.replace("'", "''")

    /**
     * The value goes through convertToVN and upper-casing before escaping, so the LIKE prefix is
     * built from that converted, upper-case form.
     */
    private fun likePrefix(value: String): String =
        sqlLiteral(LanguageHelper.convertToVN(value).uppercase(Locale.getDefault()))

    /**
     * Leaves the term unchanged when its first two characters are upper case and lower-cases it
     * otherwise, so "USA" stays "USA" while "Tokyo" becomes "tokyo" and "A" becomes "a".
     */
    private fun convertUpperCase(str: String): String {
        return if (str.length > 1 && Character.isUpperCase(str[0]) && Character.isUpperCase(str[1])) str
        else str.lowercase(Locale.getDefault())
    }

    /**
     * Gives an empty string when nothing matches, when the phonetic value is null, or when the
     * query fails.
     */
    fun getPhoneticByWord(word: String): String {
        var cursor: Cursor? = null
        var phonetic = ""
        try {
            cursor = readableDatabase.rawQuery("select phonetic from javi where word MATCH ? limit 1", arrayOf(word))
            cursor.moveToFirst()
            if (cursor.count > 0) {
                phonetic = cursor.getString(cursor.getColumnIndex("phonetic")) ?: ""
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return phonetic
    }

    /**
     * Returns a Word with no fields set unless the row found equals query exactly; MATCH can
     * return a near row, which is why the returned text is compared before use.
     */
    fun getMeanAndPhoneticEntry(context: Context, query: String, type: String, server_key: Int, id: Int, isSetMean: Boolean): Word {
        var cursor: Cursor? = null
        val word = Word()
        val sqLiteDatabase = readableDatabase
        try {
            when (type) {
                "kanji" -> {
                    cursor = sqLiteDatabase.rawQuery("select kanji, mean, compDetail from kanji where kanji = ? LIMIT 1", arrayOf(query))
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val wordEn = cursor.getString(cursor.getColumnIndex("kanji"))
                        if (query == wordEn) {
                            word.word = wordEn
                            word.mean = cursor.getString(cursor.getColumnIndex("mean"))
                            // A blank mean falls back to compDetail.
                            if (word.mean.isNullOrBlank()) word.mean = cursor.getString(cursor.getColumnIndex("compDetail"))
                            // Notes are written only for an exact match and only when isSetMean is
                            // true.
                            if (isSetMean) {
                                val myWordDatabase = MyWordDatabase.getInstance(context)
                                myWordDatabase.setMeanNotes(word.mean ?: "", server_key, id)
                            }
                        }
                    }
                }
                "grammar", "grammarDetail", "grammar_detail" -> {
                    cursor = sqLiteDatabase.rawQuery("select struct, struct_vi from grammar where struct MATCH ? LIMIT 1", arrayOf(query))
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val wordEn = cursor.getString(cursor.getColumnIndex("struct"))
                        if (query == wordEn) {
                            word.word = wordEn
                            word.mean = cursor.getString(cursor.getColumnIndex("struct_vi"))
                            if (isSetMean) {
                                val myWordDatabase = MyWordDatabase.getInstance(context)
                                myWordDatabase.setMeanNotes(word.mean ?: "", server_key, id)
                            }
                        }
                    }
                }
                else -> {
                    // Japanese queries read javi with its phonetic column; others read vija, which
                    // is not asked for phonetic, so columnIndex below is -1 and phonetic stays
                    // unset.
                    cursor = if (LanguageHelper.isJapanese(query)) sqLiteDatabase.rawQuery("select word, mean, phonetic from javi where word MATCH ? LIMIT 1", arrayOf(query))
                    else sqLiteDatabase.rawQuery("select word, mean from vija where word MATCH ? LIMIT 1", arrayOf(query))
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val wordEn = cursor.getString(cursor.getColumnIndex("word"))
                        if (wordEn == query) {
                            var mean = cursor.getString(cursor.getColumnIndex("mean"))
                            try {
                                // A mean stored as a JSON array is reduced to the "mean" field of
                                // its first object; a plain string fails to parse and is kept as
                                // it is.
                                val meanArray = JSONArray(mean)
                                val meanObject = meanArray.getJSONObject(0)
                                if (meanObject.has("mean")) mean = meanObject.getString("mean")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            val columnIndex = cursor.getColumnIndex("phonetic")
                            if (columnIndex >= 0) word.phonetic = cursor.getString(columnIndex)
                            if (isSetMean) {
                                val myWordDatabase = MyWordDatabase.getInstance(context)
                                myWordDatabase.setMeanNotes(mean, server_key, id)
                            }
                            word.word = wordEn
                            word.mean = mean
                        }
                    }
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return word
    }

    companion object {
        const val DATABASE_VERSION = 1

        // Shared instance
        @Volatile
        private var myDatabase: MyDatabase? = null


        private var jaViName = "javi"
        private var viJaName = "vija"
        private var tranToCode = "vi"
        private var languageApp = "vi"
        private var databaseName = "javn3"
    }
}
