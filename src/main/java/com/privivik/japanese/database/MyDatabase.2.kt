package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.BaseForm
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import java.util.Locale

class MyDatabase : SQLiteOpenHelper {

    companion object {
        private var databaseName = "javn3"
    }

    fun getKanjiByListId(listId: String): List<String> {
        val list = mutableListOf<String>()
        var cursor: Cursor? = null
        try {
            // Each id is bound to its own placeholder, and empty entries such as those from ",,"
            // are dropped.
            val ids = listId.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val placeholders = ids.joinToString(",") { "?" }
            val query = "select kanji from kanji where id in ($placeholders) order by stroke_count asc"
            val sqLiteDatabase = readableDatabase
            cursor = sqLiteDatabase.rawQuery(query, ids.toTypedArray())

            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val kanji = cursor.getString(cursor.getColumnIndex("kanji"))
                    list.add(kanji)
                    cursor.moveToNext()
                }
            }

        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // If the query fails, this returns the kanji gathered so far, which may be none.
        return list
    }

    fun getNumberPageOppositeWord(): Int {
        var cursor: Cursor? = null
        var pageCount = 0
        try {
            cursor = this.readableDatabase.rawQuery("SELECT opposite_word FROM javi where opposite_word IS NOT NULL", null)

            if(cursor.count <= 0) {
                return 0
            } else {
                val limit = 250
                // Ceiling division into pages of 250, e.g. 500 rows give 2 pages and 501 give 3.
                // This must use the same page size as getOppositeWords.
                pageCount = if (cursor.count % limit == 0) (cursor.count / limit) else (cursor.count / limit) + 1
            }
        } catch (ignored: SQLiteException) {
            ignored.printStackTrace()
        } finally {
            cursor?.close()
        }
        return pageCount
    }

    fun getOppositeWords(page: Int): List<Word> {
        val list = ArrayList<Word>()
        var cursor: Cursor? = null
        try {
            val limit = 250
            // Pages are 1-based: page 1 starts at offset 0 and page 3 at offset 500.
            val offset = (page - 1) * limit
            val query = "SELECT id, word, mean, phonetic, opposite_word FROM javi where opposite_word IS NOT NULL LIMIT $limit OFFSET $offset"
            val sqLiteDatabase = readableDatabase
            cursor = sqLiteDatabase.rawQuery(query, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(cursor.getColumnIndex("id"))
                word.word = cursor.getString(cursor.getColumnIndex("word"))
                word.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                word.mean = cursor.getString(cursor.getColumnIndex("mean"))
                word.oppositeWord = cursor.getString(cursor.getColumnIndex("opposite_word"))
                list.add(word)
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    fun searchJavi(
        context: Context,
        search: String,
        convertQuery: String,
        limit: Int,
        isSearchViJa: Boolean = true
    ): List<Word> {
        // The base form is looked up only for Japanese input that is not already a known word. It
        // replaces the query only when it differs from it.
        val wordBaseForm = if (LanguageHelper.isJapanese(convertQuery) && !BaseForm.isExistWord(convertQuery, context)) BaseForm.getWordBaseForm(convertQuery, context) else null
        val realConvertQuery = if (wordBaseForm != null && wordBaseForm != convertQuery) wordBaseForm else convertQuery
        val listMatches = ArrayList<Word>()
        val listRelatives = ArrayList<Word>()
        var cursor: Cursor? = null
        try {
            val wk = WanaKanaJava(false)
            val useKey = if (wk.isHiragana(realConvertQuery)) "phonetic" else "word"
            val query: String
            val matchArg: String
            if (LanguageHelper.isJapanese(search) || !isFieldExist("javi", "han")) {
                query = "select * from javi where $useKey MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                // The trailing * makes the FTS MATCH a prefix search.
                matchArg = "$realConvertQuery*"
            } else if (LanguageHelper.isJapanese(realConvertQuery)) {
                query = "select * from javi where word MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                // This column-qualified FTS expression matches a word prefix or the upper-cased
                // Vietnamese han reading.
                matchArg = "$useKey: ${realConvertQuery}* OR han: ${LanguageHelper.convertToVN(search).uppercase(Locale.getDefault())}"
            } else {
                query = "select * from javi where han MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                matchArg = LanguageHelper.convertToVN(search).uppercase(Locale.getDefault())
            }

            cursor = readableDatabase.rawQuery(query, arrayOf(matchArg))
            // A hiragana query that finds nothing in phonetic is retried as a prefix match on the
            // word column.
            if(cursor.count <= 0 && useKey == "phonetic"){
                cursor.close()
                val query1 = "select * from javi where word MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                cursor = readableDatabase.rawQuery(query1, arrayOf("$realConvertQuery*"))
            }

            cursor.moveToFirst()

            // Column indexes are resolved once per cursor. The optional columns may be missing
            // (-1), so they are checked before they are read.
            val hanVietIndex = cursor.getColumnIndex("han")
            val synsetsIndex = cursor.getColumnIndex("synsets")
            val oppositeIndex = cursor.getColumnIndex("opposite_word")
            val idIndex = cursor.getColumnIndex("id")
            val wordIndex = cursor.getColumnIndex("word")
            val phoneticIndex = cursor.getColumnIndex("phonetic")
            val meanIndex = cursor.getColumnIndex("mean")
            val favoriteIndex = cursor.getColumnIndex("favorite")

            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(idIndex)
                word.word = cursor.getString(wordIndex) ?: ""
                word.phonetic = cursor.getString(phoneticIndex) ?: ""
                if(oppositeIndex>=0 && cursor.getString(oppositeIndex) != null) {
                    word.oppositeWord = cursor.getString(oppositeIndex)
                }
                if(synsetsIndex>=0 && cursor.getString(synsetsIndex) != null) {
                    word.synsets = cursor.getString(synsetsIndex)
                }
                if(hanVietIndex>=0 && cursor.getString(hanVietIndex) != null) {
                    word.hanViet = cursor.getString(hanVietIndex)
                }
                word.mean = cursor.getString(meanIndex)
                word.favorite = cursor.getInt(favoriteIndex)
                word.isJaVi = true
                // A row is a match only when word or phonetic equals the query exactly, or the
                // upper-cased search equals its han value. Every other row is relative.
                word.type = if (realConvertQuery != word.word && realConvertQuery != word.phonetic && search.uppercase(Locale.getDefault()) != word.hanViet) RESULT_TYPE.RELATIVE else RESULT_TYPE.MATCHES
                if (word.type == RESULT_TYPE.MATCHES) {
                    // Only the first match carries the base form, so it is attached to a single
                    // result.
                    if(listMatches.size == 0 && wordBaseForm != null){
                        word.wordBaseForm = wordBaseForm
                    }
                    // The han field is overwritten with romaji only when the database name is not
                    // javn3.
                    if (!word.phonetic.isNullOrEmpty() && databaseName != "javn3") word.hanViet = wk.toRomaji(word.phonetic)
                    listMatches.add(word)
                } else {
                    listRelatives.add(word)
                }
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (ie: IllegalStateException){
            ie.printStackTrace()
        }
        finally {
            cursor?.close()
        }
        // Falls back to the Vietnamese-Japanese table when nothing matched exactly, or when the
        // input was converted and is not Japanese. Passing false stops searchVija from calling
        // back here, so the two searches never recurse more than once.
        if ((listMatches.isEmpty() || (convertQuery.trim() != search.trim() && !LanguageHelper.isJapanese(search))) && isSearchViJa) {
            listMatches.addAll(searchVija(context, search, convertQuery, limit, false))
        }
        // Matches always come before relatives in the result.
        listMatches.addAll(listRelatives)
        return listMatches
    }

    fun searchVija(context: Context, search: String, convertQuery: String, limit: Int, isSearchJavi: Boolean = true): List<Word> {
        // Apostrophes are removed before the text is used in the MATCH prefix.
        val temp = search.replace("'", "")
        var cursor: Cursor? = null
        val listRelative = ArrayList<Word>()
        val listMatches = ArrayList<Word>()
        try {
            val dataV = LanguageHelper.convertToVN(temp.lowercase(Locale.getDefault()))
            val query = "select * from vija where word MATCH ? ORDER BY LENGTH(word) LIMIT " + limit
            val sqLiteDatabase = readableDatabase
            cursor = sqLiteDatabase.rawQuery(query, arrayOf("$dataV*"))
            val idIndex = cursor.getColumnIndex("id")
            val wordIndex = cursor.getColumnIndex("word")
            val meanIndex = cursor.getColumnIndex("mean")
            val favoriteIndex = cursor.getColumnIndex("favorite")
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val w = Word()
                w.id = cursor.getInt(idIndex)
                w.word = cursor.getString(wordIndex)
                w.mean = cursor.getString(meanIndex)
                w.favorite = cursor.getInt(favoriteIndex)
                w.type = if (w.word != null) {
                    // The comparison ignores case and surrounding spaces.
                    if (dataV.trim().lowercase(Locale.getDefault()) == w.word!!.trim().lowercase(Locale.getDefault())) RESULT_TYPE.MATCHES else RESULT_TYPE.RELATIVE
                } else {
                    RESULT_TYPE.RELATIVE
                }
                w.isJaVi = false
                if (w.type == RESULT_TYPE.MATCHES) {
                    listMatches.add(w)
                } else {
                    listRelative.add(w)
                }
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (ie: IllegalStateException){
            ie.printStackTrace()
        }
        finally {
            cursor?.close()
        }
        // No exact Vietnamese match, so Japanese-Vietnamese results go ahead of the relatives. The
        // false argument keeps searchJavi from calling back into this method.
        if (listMatches.isEmpty() && isSearchJavi) {
            listRelative.addAll(0 , searchJavi(context, search, convertQuery, limit, false))
            return listRelative
        }
        listMatches.addAll(listRelative)
        return listMatches
    }

}
