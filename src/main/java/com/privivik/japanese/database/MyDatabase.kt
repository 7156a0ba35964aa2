/*
 * Reads and updates a bundled dictionary SQLite file through one shared SQLiteOpenHelper, picked
 * by the companion's getInstance from the saved dictionary position. Word lookups use the javi and
 * vija tables, kanji lookups the kanji table, sentence lookups example and grammar lookups
 * grammar, mostly with full-text MATCH queries and trailing * prefixes. Most query methods open a
 * cursor, copy rows into model objects and close the cursor after the loop or in finally. Several
 * searches fall back on each other, such as searchJavi and searchVija or the javi and vija
 * suggestion methods, and pass a false flag so the second call does not call back. Setting the
 * companion's databaseName also rewrites the table names and language codes that other code reads,
 * and SQLite or JSON errors are printed and turned into empty or default results.
 */
package com.privivik.japanese.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.History
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.BaseForm
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.LanguageHelper.convertToVN
import com.privivik.japanese.utils.LanguageHelper.isHiragana
import com.privivik.japanese.utils.LanguageHelper.isJapanese
import com.privivik.japanese.utils.LanguageHelper.isKanji
import com.privivik.japanese.utils.LanguageHelper.isVietnamese
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.capitalizeFirstText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

/**
 * Inside instance methods, this.databaseName is the helper's file name (for example "javn3.db"),
 * while MyDatabase.databaseName is the companion's bare name (for example "javn3"); the code
 * compares each against a different literal, so the two must not be swapped.
 */
class MyDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, DATABASE_VERSION) {

    /**
     * onCreate is empty, so an upgrade changes no table and the file is used exactly as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Sent to onUpgrade so that opening a file stored with a higher version than DATABASE_VERSION
     * does not raise SQLiteOpenHelper's default downgrade error.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Returns at most one entry: the best javi row, or, only when javi gives nothing, the shortest
     * vija row whose word starts with the converted text. Single and double quotes are stripped
     * first because the text is pasted into the MATCH literal.
     */
    fun getWordMatches(ja: String): List<Word> {
        // Text whose first two characters are both capitals stays as it is; anything else is
        // lower-cased.
        var jp = convertUpperCase(ja)
        jp = jp.replace("'".toRegex(), "")
        jp = jp.replace("\"".toRegex(), "")
        val arrWord: MutableList<Word> = ArrayList()
        try {
            val wanaKana = WanaKanaJava(false)
            // Romaji input is turned into kana before the search; other text is searched as typed.
            val kana = if (wanaKana.isRomaji(jp)) wanaKana.toKana(jp) else jp
            // Pure hiragana is looked up by reading in the phonetic column, anything else by its
            // written form.
            val search: String = if (wanaKana.isHiragana(kana)) "phonetic" else "word"
            // Rows are ranked by shortest word, then shortest reading, then seq, and LIMIT 1 keeps
            // only the top one.
            var cursor = readableDatabase.rawQuery("select * from javi where $search MATCH '$kana' ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT 1", null)
            // A hiragana reading with no hit is tried again against the word column with the same
            // kana.
            if (cursor.count <= 0 && search == "phonetic") {
                cursor.close()
                cursor = readableDatabase.rawQuery("select * from javi where word MATCH '$kana' ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT 1", null)
            }
            cursor.moveToFirst()
            // getColumnIndex gives -1 for a missing column; the >= 0 checks below let a file
            // without opposite_word or synsets still load.
            val indexId = cursor.getColumnIndex("id")
            val indexSynsets = cursor.getColumnIndex("synsets")
            val indexOppositeWord = cursor.getColumnIndex("opposite_word")
            val indexWord = cursor.getColumnIndex("word")
            val indexPhonetic = cursor.getColumnIndex("phonetic")
            val indexMean = cursor.getColumnIndex("mean")
            val indexFavorite = cursor.getColumnIndex("favorite")
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and the list stays empty.
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(indexId)
                word.word = cursor.getString(indexWord)
                word.phonetic = cursor.getString(indexPhonetic)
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
            // The vija table is consulted only when javi produced nothing; the trailing * makes
            // MATCH a prefix search.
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
                    // isJaVi = false tells callers the entry came from vija rather than javi.
                    word.isJaVi = false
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
        // Kanji meanings are matched against mean in the file named "javn3.db" and against detail
        // in every other file; this.databaseName is the helper's file name, so the ".db" suffix is
        // part of the comparison.
        val search = if (this.databaseName == "javn3.db") "mean" else "detail"
        // Example: query "日本 fire" splits into "日本" and "fire"; the Japanese item gives "kanji =
        // '日' OR kanji = '本'", the other gives a LIKE clause on the meaning column with the
        // converted, upper-cased word and a trailing %, and all clauses are joined with OR.
        var strWhere = if (query.contains(" ")) {
            var strTmp = ""
            val items = query.split(" ")
            items.forEachIndexed { index, item ->
                if (LanguageHelper.isJapanese(item)) {
                    // Within a Japanese item each character becomes its own clause, so each kanji
                    // of a word is found separately; a character that isJapanese rejects becomes a
                    // LIKE prefix instead.
                    item.forEachIndexed { charIndex, chrRun ->
                        strTmp += if (LanguageHelper.isJapanese(chrRun.toString())) "kanji = '${sqlLiteral(chrRun.toString())}'"
                        else "$search LIKE '${likePrefix(chrRun.toString())}%'"
                        // OR goes only between clauses, never after the last one, which keeps the
                        // WHERE text valid.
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
        // text adds a second set of clauses only when it differs from query ignoring case and
        // outer spaces, so identical clauses are not built twice.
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
        // Rows with the shortest meaning text come first, capped at limit, which is 50 unless a
        // caller passes another value.
        return "SELECT * FROM kanji WHERE ${strWhere} ORDER BY LENGTH($search) ASC LIMIT $limit"

    }

    /**
     * type 0 updates kanji.remember and returns true only when a row with that id was changed;
     * type 1 updates grammar.remember and returns true whenever the statement runs, even if no row
     * matched; any other type changes nothing and returns false, as does an SQLite error.
     */
    fun setRemember(id: Int, remember: Int, type: Int = 0): Boolean {
        try {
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
     * Returns true when javi has no rows and also when the query throws SQLiteException, because
     * that catch falls through to the final return true; an IllegalStateException returns false
     * instead.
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
     * Doubles single quotes so a value can sit inside a '...' SQL literal: "it's" becomes "it''s".
     */
    private fun sqlLiteral(value: String): String = value.replace("'", "''")

    /**
     * Prepares text for a LIKE prefix: it is passed through LanguageHelper.convertToVN,
     * upper-cased with the default locale and then quote-escaped, so the caller only appends %.
     */
    private fun likePrefix(value: String): String =
        sqlLiteral(LanguageHelper.convertToVN(value).uppercase(Locale.getDefault()))

    /**
     * Keeps text whose first two characters are both upper case, such as "NHK"; everything else,
     * single characters included, is lower-cased, so "N5" becomes "n5" because '5' is not an
     * upper-case letter.
     */
    private fun convertUpperCase(str: String): String {
        return if (str.length > 1 && Character.isUpperCase(str[0]) && Character.isUpperCase(str[1])) str
        else str.lowercase(Locale.getDefault())
    }

    /**
     * Returns the reading of the first javi row whose word matches, or an empty string when
     * nothing matches, the stored reading is null or the query fails. The word is bound as a
     * parameter, but MATCH still reads it as a full-text query.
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
     * Looks up one entry by its exact text in the table chosen by type and returns a Word holding
     * only word, mean and, for javi rows, phonetic. A row counts only if its stored text equals
     * query, because MATCH can also return rows that merely contain the terms. When isSetMean is
     * true the meaning found is also written through MyWordDatabase.setMeanNotes under server_key
     * and id; when nothing is found the Word stays empty and nothing is written.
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
                            // A kanji with a blank mean takes its compDetail text as the meaning.
                            if (word.mean.isNullOrBlank()) word.mean = cursor.getString(cursor.getColumnIndex("compDetail"))
                            if (isSetMean) {
                                val myWordDatabase = MyWordDatabase.getInstance(context)
                                myWordDatabase.setMeanNotes(word.mean ?: "", server_key, id)
                            }
                        }
                    }
                }
                "grammar", "grammarDetail", "grammar_detail" -> {
                    // All three grammar type names look the row up by struct and use struct_vi as
                    // the meaning.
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
                    // Japanese queries go to javi, which also returns phonetic; other text goes to
                    // vija, whose select has no phonetic, so columnIndex below is -1 and phonetic
                    // is left unset.
                    cursor = if (LanguageHelper.isJapanese(query)) sqLiteDatabase.rawQuery("select word, mean, phonetic from javi where word MATCH ? LIMIT 1", arrayOf(query))
                    else sqLiteDatabase.rawQuery("select word, mean from vija where word MATCH ? LIMIT 1", arrayOf(query))
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val wordEn = cursor.getString(cursor.getColumnIndex("word"))
                        if (wordEn == query) {
                            var mean = cursor.getString(cursor.getColumnIndex("mean"))
                            // A stored mean that is a JSON array is reduced to the first object's
                            // "mean" field, so [{"mean":"cat"},{"mean":"pet"}] gives "cat"; text
                            // that is not a JSON array, or an empty array, leaves the stored text
                            // as it is.
                            try {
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

    /**
     * Splits a comma list of ids, trims them, drops blanks and binds each as a parameter: "12,
     * 5,,7" gives ids 12, 5 and 7 with "in (?,?,?)". The kanji come back sorted by stroke_count,
     * not in the order of listId.
     */
    fun getKanjiByListId(listId: String): List<String> {
        val list = mutableListOf<String>()
        var cursor: Cursor? = null
        try {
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
        return list
    }

    /**
     * Number of 250-row pages of javi rows that have an opposite word, rounded up: 500 rows give 2
     * pages and 501 give 3. No rows, or a query error, give 0.
     */
    val numberPageOppositeWord: Int get() {
        var cursor: Cursor? = null
        var pageCount = 0
        try {
            cursor = this.readableDatabase.rawQuery("SELECT opposite_word FROM javi where opposite_word IS NOT NULL", null)

            if(cursor.count <= 0) {
                return 0
            } else {
                val limit = 250
                pageCount = if (cursor.count % limit == 0) (cursor.count / limit) else (cursor.count / limit) + 1
            }
        } catch (ignored: SQLiteException) {
            ignored.printStackTrace()
        } finally {
            cursor?.close()
        }
        return pageCount
    }

    /**
     * Returns one 250-row page, with page counted from 1: page 1 reads from offset 0 and page 3
     * from offset 500. The limit matches numberPageOppositeWord so the page numbers from there
     * line up with these pages.
     */
    fun getOppositeWords(page: Int): List<Word> {
        val list = ArrayList<Word>()
        var cursor: Cursor? = null
        try {
            val limit = 250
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

    /**
     * Searches javi and returns exact hits first, then vija results when they are needed, then the
     * looser javi hits. Each javi row is an exact hit when its word or phonetic equals the query
     * or its han value equals the upper-cased search; every other row is a relative.
     */
    fun searchJavi(
        context: Context,
        search: String,
        convertQuery: String,
        limit: Int,
        isSearchViJa: Boolean = true
    ): List<Word> {
        // BaseForm is consulted only for Japanese text that is not already a known word;
        // realConvertQuery is that base form when one was found and differs, otherwise
        // convertQuery unchanged.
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
            // Three query forms: Japanese search text, or a file whose javi has no han column,
            // uses a prefix MATCH on the chosen column; Japanese convertQuery with non-Japanese
            // search matches either the column prefix or the han value; anything else matches han
            // alone.
            if (LanguageHelper.isJapanese(search) || !isFieldExist("javi", "han")) {
                query = "select * from javi where $useKey MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                matchArg = "$realConvertQuery*"
            } else if (LanguageHelper.isJapanese(realConvertQuery)) {
                query = "select * from javi where word MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                // Column-qualified full-text syntax: for a hiragana convertQuery the string starts
                // with "phonetic: " plus the query and *, then " OR han: " plus the converted,
                // upper-cased search.
                matchArg = "$useKey: ${realConvertQuery}* OR han: ${LanguageHelper.convertToVN(search).uppercase(Locale.getDefault())}"
            } else {
                query = "select * from javi where han MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                matchArg = LanguageHelper.convertToVN(search).uppercase(Locale.getDefault())
            }

            // The MATCH text is bound as a parameter rather than pasted into the statement.
            cursor = readableDatabase.rawQuery(query, arrayOf(matchArg))
            // A hiragana query with no hit is retried as a plain word prefix, whichever query form
            // was used first; the han part is dropped in the retry.
            if(cursor.count <= 0 && useKey == "phonetic"){
                cursor.close()
                val query1 = "select * from javi where word MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic), seq LIMIT $limit"
                cursor = readableDatabase.rawQuery(query1, arrayOf("$realConvertQuery*"))
            }

            cursor.moveToFirst()

            // han, synsets and opposite_word may be missing, giving -1; their fields are set only
            // when the column exists and its value is not null.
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
                // Example: with realConvertQuery "ねこ", a row whose phonetic is "ねこ" is a match,
                // while a row with the reading "ねこじた", found through the prefix *, is a relative.
                word.type = if (realConvertQuery != word.word && realConvertQuery != word.phonetic && search.uppercase(Locale.getDefault()) != word.hanViet) RESULT_TYPE.RELATIVE else RESULT_TYPE.MATCHES
                if (word.type == RESULT_TYPE.MATCHES) {
                    // Only the first exact match carries wordBaseForm, and only when the query was
                    // replaced by its base form; later matches leave it unset.
                    if(listMatches.size == 0 && realConvertQuery != convertQuery){
                        word.wordBaseForm = wordBaseForm
                    }
                    // In files other than "javn3" the han field of a match is overwritten with the
                    // romaji of its reading; MyDatabase.databaseName here is the companion's bare
                    // name, without ".db".
                    if (!word.phonetic.isNullOrEmpty() && MyDatabase.databaseName != "javn3") word.hanViet = wk.toRomaji(word.phonetic)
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
        // vija results are added when javi had no exact match, or when the typed search differs
        // from convertQuery and is not Japanese; searchVija calls back with isSearchViJa = false,
        // which stops the two methods calling each other again.
        if ((listMatches.isEmpty() || (convertQuery.trim() != search.trim() && !LanguageHelper.isJapanese(search))) && isSearchViJa) {
            listMatches.addAll(searchVija(context, search, convertQuery, limit, false))
        }
        // Final order: javi matches, then any vija results, then javi relatives.
        listMatches.addAll(listRelatives)
        return listMatches
    }

    /**
     * Prefix-searches vija with the search text after quote removal, lower-casing and convertToVN.
     * With no exact match and isSearchJavi true, the results of searchJavi, called with its own
     * vija step off, go in front of the vija relatives; otherwise exact matches come before
     * relatives.
     */
    fun searchVija(context: Context, search: String, convertQuery: String, limit: Int, isSearchJavi: Boolean = true): List<Word> {
        val temp = search.replace("'", "")
        var cursor: Cursor? = null
        val listRelative = ArrayList<Word>()
        val listMatches = ArrayList<Word>()
        try {
            // dataV is both the MATCH prefix and the text a row's word must equal, ignoring case
            // and outer spaces, to count as an exact match.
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
                // A row with a null word is always a relative.
                w.type = if (w.word != null) {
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
        if (listMatches.isEmpty() && isSearchJavi) {
            listRelative.addAll(0 , searchJavi(context, search, convertQuery, limit, false))
            return listRelative
        }
        listMatches.addAll(listRelative)
        return listMatches
    }

    /**
     * Fetches example rows for the given ids; null or empty ids give an empty list without
     * touching the database. One id becomes "id = n"; more are written by Gson as a JSON array
     * whose brackets become parentheses, so [3, 8, 15] gives "id IN (3,8,15)". No ORDER BY is
     * given, so rows need not follow the order of ids.
     */
    @SuppressLint("Range")
    fun getListExampleByListId(ids: List<Int>?): List<Example> {
        val exampleList = ArrayList<Example>()
        if (ids != null && ids.isNotEmpty()) {
            var cursor: Cursor? = null
            try {
                val sqLiteDatabase: SQLiteDatabase? = readableDatabase
                if (sqLiteDatabase != null) {
                    val sqlString: String = when (ids.size) {
                        1 -> {
                            "select * from example where id = " + ids[0]
                        }
                        else -> {
                            val listStrId = Gson().toJson(ids)
                            "select * from example where id IN $listStrId".replace("[", "(").replace("]", ")")
                        }
                    }
                    cursor = sqLiteDatabase.rawQuery(sqlString, null)
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        while (!cursor.isAfterLast) {
                            val example = Example()
                            example.content = cursor.getString(cursor.getColumnIndex("content"))
                            example.mean = cursor.getString(cursor.getColumnIndex("mean"))
                            example.trans = cursor.getString(cursor.getColumnIndex("trans"))
                            example.id = cursor.getInt(cursor.getColumnIndex("id"))
                            exampleList.add(example)
                            cursor.moveToNext()
                        }
                    }
                }
            } catch (ex: SQLiteException) {
                ex.printStackTrace()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            } finally {
                cursor?.close()
            }
        }
        return exampleList
    }

    /**
     * Full-text search over example rows, at most 50, shortest content first. Text accepted by
     * isVietnamese is matched against mean only, Japanese text against content and trans, and
     * anything else as kana in content and trans and as typed in mean. On API 21 and 22 the terms
     * are prefix-only; later releases also put * before each term.
     */
    fun searchSentence(search: String): List<Example> {
        val query = convertUpperCase(search)
        val exampleList: MutableList<Example> = ArrayList()
        var cursor: Cursor? = null
        try {
            val sqLiteDatabase: SQLiteDatabase? = readableDatabase
            // The MATCH expression is bound as an argument so quotes in the input cannot alter the statement.
            val (sqlString, matchQuery) = if (Build.VERSION.SDK_INT in 21..22) {
                when {
                    isVietnamese(query) -> {
                        val word: String = convertToVN(query)
                        Pair("SELECT * FROM example WHERE mean MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "$word*")
                    }
                    isJapanese(query) -> {
                        Pair("SELECT * FROM example WHERE example MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "content: $query* OR trans: $query*")
                    }
                    else -> {
                        val converter = WanaKanaJava(false)
                        // Text that is neither Vietnamese nor Japanese by these checks is treated
                        // as romaji and converted to kana for content and trans; mean still gets
                        // it as typed.
                        val kanaWord = converter.toKana(query)
                        Pair("SELECT * FROM example WHERE example MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "content: $kanaWord* OR mean: $query* OR trans: $kanaWord*")
                    }
                }
            } else {
                when {
                    isVietnamese(query) -> {
                        val word = convertToVN(query)
                        Pair("SELECT * FROM example WHERE mean MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "*$word*")
                    }
                    isJapanese(query) -> {
                        Pair("SELECT * FROM example WHERE example MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "content: *$query* OR trans: *$query*")
                    }
                    else -> {
                        val converter = WanaKanaJava(false)
                        val kanaWord = converter.toKana(query)
                        Pair("SELECT * FROM example WHERE example MATCH ? ORDER BY LENGTH(content), LENGTH(mean) LIMIT 50", "content: *$kanaWord* OR mean: *$query* OR trans: *$kanaWord*")
                    }
                }
            }
            cursor = sqLiteDatabase!!.rawQuery(sqlString, arrayOf(matchQuery))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val example = Example()
                example.id = cursor.getInt(cursor.getColumnIndex("id"))
                example.content = cursor.getString(cursor.getColumnIndex("content"))
                example.mean = cursor.getString(cursor.getColumnIndex("mean"))
                example.trans = cursor.getString(cursor.getColumnIndex("trans"))
                exampleList.add(example)
                cursor.moveToNext()
            }
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }
        return exampleList
    }

    /**
     * Finds kanji for a query, then keeps only rows that fit a list of keywords. The keywords are
     * the kanji characters of the query plus term, split on whitespace, or for non-Japanese text
     * the words of the query plus term. Rows come from the SQL that searchMultiKanji builds; an
     * SQL or cursor error returns an empty list.
     */
    fun searchKanji(convertQuery: String, term: String) : List<Kanji> {
        var list = ArrayList<Kanji>()
        val newList = ArrayList<Kanji>()
        val filterMore = convertUpperCase(convertQuery)
        var cursor: Cursor? = null
        try {
            val listStrFilter = ArrayList<String>()
            // A hiragana query is swapped for the shortest javi word with that reading, when one
            // exists, so the kanji of that word can be searched.
            val getKanjiPhonetic = if (isHiragana(filterMore)) {
                val word = getWordByPhonetic(filterMore)
                if (word != null && word.isNotEmpty()) word else filterMore
            } else {
                filterMore
            }
            if (isJapanese(getKanjiPhonetic)) {
                // Splitting on an empty Regex yields a leading empty string and then one string
                // per character, so "日本" gives ["", "日", "本"] once the trailing empty string is
                // dropped; this is why the loop reads index i + 1.
                val listSubWord = getKanjiPhonetic.split("".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val loc = ArrayList<Int>()
                for (i in 0 until listSubWord.size - 1) {
                    val isKanji = isKanji(
                        Character.codePointAt(
                            listSubWord[i + 1],
                            0
                        )
                    )
                    if (isKanji && listStrFilter.indexOf(listSubWord[i + 1]) == -1) {
                        loc.add(i)
                    }
                }
                loc.forEach {
                    listStrFilter.add(listSubWord[it + 1])
                }
                // term joins the keywords unless already present, split on whitespace when it
                // holds spaces.
                if (!listStrFilter.contains(term)) {
                    if (term.contains(" ")) {
                        listStrFilter.addAll(term.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray())
                    } else {
                        listStrFilter.add(term)
                    }
                }
            } else {
                if (getKanjiPhonetic.contains(" ")) {
                    listStrFilter.addAll(
                        getKanjiPhonetic.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray())
                    if (!listStrFilter.contains(term)) {
                        listStrFilter.add(term)
                    }
                } else {
                    // term goes in only when it differs from the query ignoring case and outer
                    // spaces, so a single word is not listed twice.
                    if (term.trim().toUpperCase() != getKanjiPhonetic.trim().toUpperCase()) {
                        listStrFilter.add(term)
                    }
                    listStrFilter.add(getKanjiPhonetic)
                }
            }
            val sqLiteDatabase: SQLiteDatabase = readableDatabase
            // The kanji form and the original term both feed the WHERE clause, unless they are
            // equal.
            val sqlString = searchMultiKanji(getKanjiPhonetic, term)
            cursor = sqLiteDatabase.rawQuery(sqlString, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val kanji = Kanji()
                kanji.mId = cursor.getInt(cursor.getColumnIndex("id"))
                kanji.mKanji = cursor.getString(cursor.getColumnIndex("kanji"))
                kanji.mMean = cursor.getString(cursor.getColumnIndex("mean"))
                kanji.mLevel = cursor.getInt(cursor.getColumnIndex("level"))
                kanji.mOn = cursor.getString(cursor.getColumnIndex("on"))
                kanji.mKun = cursor.getString(cursor.getColumnIndex("kun"))
                kanji.mImg = cursor.getString(cursor.getColumnIndex("img"))
                kanji.mDetail = cursor.getString(cursor.getColumnIndex("detail"))
                kanji.mShort = cursor.getString(cursor.getColumnIndex("short"))
                kanji.mFreq = cursor.getInt(cursor.getColumnIndex("freq"))
                kanji.mComp = cursor.getString(cursor.getColumnIndex("comp"))
                kanji.mStroke_count = cursor.getInt(cursor.getColumnIndex("stroke_count"))
                kanji.mCompdetail = cursor.getString(cursor.getColumnIndex("compDetail"))
                kanji.mExamples = cursor.getString(cursor.getColumnIndex("examples"))
                kanji.mFavorite = cursor.getInt(cursor.getColumnIndex("favorite"))
                kanji.mRemember = cursor.getInt(cursor.getColumnIndex("remember"))
                list.add(kanji)
                cursor.moveToNext()
            }
            // A row is kept when a keyword equals its kanji, equals its meaning ignoring case, or
            // appears inside the meaning as "KEYWORD, " or ", KEYWORD ". For keyword "water" and
            // meaning "Water, liquid" the equality fails but "WATER, " is found. A row that fits
            // several keywords is added once per keyword.
            if (listStrFilter.isNotEmpty()) {
                listStrFilter.forEach { filterStr ->
                    list.forEach { kanjiNew ->
                        val mean: String? = if (this.databaseName == "javn3.db") kanjiNew.mMean else kanjiNew.mDetail
                        val find = filterStr == kanjiNew.mKanji || !mean.isNullOrBlank()
                                && (filterStr.toUpperCase() == mean.toUpperCase() || mean.toUpperCase()
                            .contains("${filterStr.toUpperCase()}, ") || mean.toUpperCase()
                            .contains(", ${filterStr.toUpperCase()} "))
                        if (find) {
                            newList.add(kanjiNew)
                        }
                    }
                }
                // Once keywords exist only the filtered rows are returned, even if none passed.
                list = newList
            }
            return list
        } catch (ex: SQLiteException) {
            ex.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }
        return newList
    }

    /**
     * Returns one 24-row page of grammar, page counted from 1, filtered by level and, where the
     * category column exists, by category; a value equal to all means no filter on that field. A
     * blank search lists rows with no ORDER BY; otherwise Japanese text is a prefix MATCH on
     * struct, text accepted by isVietnamese a converted prefix MATCH on struct_vi, and anything
     * else a substring LIKE on struct as kana or on struct_vi.
     */
    fun searchGrammars(search: String, level: String, category: String, all: String, page: Int): List<Grammar> {
        var where = ""
        val whereArgs = ArrayList<String>()
        val fieldExist = isFieldExist("grammar", "category")
        // Example: level "N3" with category equal to all gives where "level = ?" and whereArgs
        // ["N3"].
        if (fieldExist) {
            if (level == all && category == all) {

            } else if (level == all) {
                where = "category = ?"
                whereArgs.add(category)
            } else if (category == all) {
                where = "level = ?"
                whereArgs.add(level)
            } else {
                where = "level = ? AND category = ?"
                whereArgs.add(level)
                whereArgs.add(category)
            }
        } else {
            if (level == all) {

            } else {
                where = "level = ?"
                whereArgs.add(level)
            }
        }
        val grammars = ArrayList<Grammar>()
        var c: Cursor? = null
        var query: String
        try {
            if (search.trim().isEmpty()) {
                if (where.trim().isEmpty()) {
                    // Page 2 starts at offset 24.
                    query = "SELECT * FROM grammar LIMIT 24 OFFSET " + (page - 1) * 24
                } else {
                    query = "SELECT * FROM grammar WHERE " + where + " LIMIT 24 OFFSET " + (page - 1) * 24
                }
            } else {
                // Quotes are removed so the search text cannot break out of the SQL literals
                var upper = convertUpperCase(search).replace("'", "")
                if (where.trim().isEmpty()) {
                    if (LanguageHelper.isJapanese(upper)) {
                        // The search text is pasted in here; only the level and category values
                        // travel as bound arguments.
                        query = "SELECT * FROM grammar WHERE struct MATCH '" + upper + "*' ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset " + (page - 1) * 24
                    } else if (LanguageHelper.isVietnamese(upper)) {
                        query = "SELECT * FROM grammar WHERE struct_vi MATCH '" + LanguageHelper.convertToVN(upper) +
                                "*' ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    } else {
                        query = "select * from grammar where struct LIKE '%" +
                                WanaKanaJava(false).toKana(upper) + "%' OR struct_vi LIKE '%" + upper +
                                "%' ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    }
                } else {
                    if (LanguageHelper.isJapanese(upper)) {
                        query =
                            "SELECT * FROM grammar WHERE struct MATCH '" + upper + "*' and " + where + " ORDER BY LENGTH" +
                                    "(struct), LENGTH" +
                                    "(struct_vi) LIMIT 24 offset " + (page - 1) * 24
                    } else if (LanguageHelper.isVietnamese(upper)) {
                        query = "SELECT * FROM grammar WHERE struct_vi MATCH '" + LanguageHelper.convertToVN(upper) +
                                "*' AND " + where + " ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    } else {
                        query = "select * from grammar where " + where + " AND (struct LIKE '%" +
                                WanaKanaJava(false).toKana(upper) + "%' OR struct_vi LIKE '%" + upper +
                                "%') ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    }
                }
            }

            // whereArgs holds exactly one value per ? in where, in the same order, because the
            // search text adds no placeholders.
            c = readableDatabase.rawQuery(query, whereArgs.toTypedArray())
            c!!.moveToFirst()
            while (!c.isAfterLast) {
                val gr = Grammar()
                gr.mId = c.getInt(c.getColumnIndex("id"))
                gr.mStruct = c.getString(c.getColumnIndex("struct"))
                gr.mLevel = c.getString(c.getColumnIndex("level"))
                gr.mStruct_vi = c.getString(c.getColumnIndex("struct_vi"))
                // category is read only when the column exists, since getColumnIndex would
                // otherwise give -1.
                if (fieldExist) {
                    gr.category = (c.getString(c.getColumnIndex("category")))
                }
                grammars.add(gr)
                c.moveToNext()
            }
        } catch (sqlException: SQLiteException) {
            sqlException.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        return grammars
    }

    /**
     * Up to 50 javi suggestions, choosing the column and query form the same way as searchJavi,
     * followed by vija suggestions when isSearchViJa is true. Quotes are removed because the text
     * is pasted into MATCH literals, and the vija call passes false so it does not come back here.
     */
    fun getJavisSuggestion(
        convertQuery: String, search: String, isSearchViJa: Boolean = true
    ): List<Suggestion> {
        val convert = convertUpperCase(convertQuery).replace("'", "")
        val suggestions = ArrayList<Suggestion>()
        var c: Cursor? = null
        try {
            var strQuery: String
            // Hiragana is matched on phonetic, other text on word.
            val column = if (WanaKanaJava(false).isHiragana(convert)) "phonetic" else "word"
            if (LanguageHelper.isJapanese(search) || !isFieldExist("javi", "han")) {
                strQuery = "select id, word, mean, phonetic from javi where " + column +
                        " MATCH '" + convert + "*' ORDER BY LENGTH" +
                        "(word), LENGTH" +
                        "(phonetic), seq LIMIT 50"
            } else {
                // Japanese convertQuery with non-Japanese search matches either the column prefix
                // or the han value; otherwise han alone is matched, with no trailing *, so it is
                // not a prefix search.
                strQuery = if (LanguageHelper.isJapanese(convert)) {
                    "select * from javi where word MATCH '" + column + ": " + convert + "* OR han: " +
                            LanguageHelper.convertToVN(search.replace("'", "")).toUpperCase() +
                            "' ORDER BY LENGTH" +
                            "(word), LENGTH" +
                            "(phonetic), seq LIMIT 50"
                } else {
                    "select id, word, mean, phonetic, han from javi where han MATCH '" +
                            LanguageHelper.convertToVN(search.replace("'", "")).toUpperCase() +
                            "' ORDER BY LENGTH" +
                            "(word), LENGTH" +
                            "(phonetic), seq LIMIT 50"
                }
            }
            c = readableDatabase.rawQuery(strQuery, null)
            c.moveToFirst()
            // The same four column indices fit every branch, since each select returns id, word,
            // mean and phonetic.
            val idIndex = c.getColumnIndex("id")
            val wordIndex = c.getColumnIndex("word")
            val phoneticIndex = c.getColumnIndex("phonetic")
            val meanIndex = c.getColumnIndex("mean")
            while (!c.isAfterLast) {
                val suggestion1 = Suggestion()
                suggestion1.id = c.getInt(idIndex)
                suggestion1.word = c.getString(wordIndex)
                suggestion1.phonetic = c.getString(phoneticIndex)
                suggestion1.mean = c.getString(meanIndex)
                suggestion1.type = Suggestion.TYPE.JAVI
                suggestions.add(suggestion1)
                c.moveToNext()
            }
            if (isSearchViJa) {
                suggestions.addAll(getVijasSuggestion(search, false))
            }
        } catch (sqlException: SQLiteException) {
            sqlException.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        return suggestions
    }

    /**
     * Up to 50 vija suggestions whose word starts with the converted text. When none are found and
     * isSearchJavi is true, the same text is tried as javi suggestions with the vija step off, so
     * each direction falls back to the other at most once.
     */
    fun getVijasSuggestion(
        search: String, isSearchJavi: Boolean = true
    ): List<Suggestion> {
        val convert = convertUpperCase(search).replace("'", "")
        val suggestions = ArrayList<Suggestion>()
        var c: Cursor? = null
        try {
            val strQuery = "select id, word, mean from vija where word MATCH '" + LanguageHelper.convertToVN(convert) +
                    "*' ORDER BY LENGTH" +
                    "(word) LIMIT 50"
            c = readableDatabase.rawQuery(strQuery, null)
            c.moveToFirst()
            val idIndex = c.getColumnIndex("id")
            val wordIndex = c.getColumnIndex("word")
            val meanIndex = c.getColumnIndex("mean")
            while (!c.isAfterLast) {
                val suggestion1 = Suggestion()
                suggestion1.id = c.getInt(idIndex)
                suggestion1.word = c.getString(wordIndex)
                suggestion1.mean = c.getString(meanIndex)
                suggestion1.type = Suggestion.TYPE.VIJA
                suggestions.add(suggestion1)
                c.moveToNext()
            }
        } catch (sqlException: SQLiteException) {
            sqlException.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        if (isSearchJavi) {
            if (suggestions.isEmpty()) {
                return getJavisSuggestion(search, search, false)
            }
        }
        return suggestions
    }

    /**
     * Up to 24 grammar suggestions; each Suggestion keeps the level in phonetic and struct_vi in
     * mean.
     */
    fun getGrammarsSuggestion(search: String): List<Suggestion> {
        val convert = convertUpperCase(search).replace("'", "")
        val suggestions = ArrayList<Suggestion>()
        var c: Cursor? = null
        try {
            var strQuery: String
            var newConvert = convert
            // A lowercase JLPT level ("n1".."n5") lists the grammar of that level
            var isLevel = false
            // convertUpperCase has already turned "N3" into "n3", because its second character is
            // not a capital letter, so only lower-case forms are compared; they are upper-cased
            // again before the level query.
            if (newConvert == "n1" || newConvert == "n2" || newConvert == "n3" || newConvert == "n4" || newConvert == "n5") {
                newConvert = newConvert.toUpperCase()
                isLevel = true
            }
            if (isLevel) {
                strQuery = "select * from grammar where level = '" + newConvert + "' ORDER BY LENGTH(struct), LENGTH(struct_vi) LIMIT 24"
            } else {
                // Other text is a substring LIKE: Japanese on struct, text accepted by
                // isVietnamese, converted, on struct_vi, and anything else as kana on struct or
                // converted on struct_vi.
                strQuery = if (LanguageHelper.isJapanese(newConvert)) {
                    "select * from grammar where struct LIKE '%" + newConvert +
                            "%' ORDER BY LENGTH" +
                            "(struct), LENGTH" +
                            "(struct_vi) LIMIT 24"
                } else if (LanguageHelper.isVietnamese(newConvert)) {
                    "select * from grammar where struct_vi LIKE '%" + LanguageHelper.convertToVN(newConvert) +
                            "%' ORDER BY LENGTH" +
                            "(struct), LENGTH" +
                            "(struct_vi) LIMIT 24"
                } else {
                    "select * from grammar where struct LIKE '%" +
                            WanaKanaJava(false).toKana(newConvert) +
                            "%' OR struct_vi LIKE '%" + LanguageHelper.convertToVN(newConvert) +
                            "%' ORDER BY LENGTH" +
                            "(struct), LENGTH" +
                            "(struct_vi) LIMIT 24"
                }
            }
            c = readableDatabase.rawQuery(strQuery, null)
            c.moveToFirst()
            while (!c.isAfterLast) {
                val suggestion1 = Suggestion()
                suggestion1.id = c.getInt(c.getColumnIndex("id"))
                suggestion1.word = c.getString(c.getColumnIndex("struct"))
                suggestion1.phonetic = c.getString(c.getColumnIndex("level"))
                suggestion1.mean = c.getString(c.getColumnIndex("struct_vi"))
                suggestion1.type = Suggestion.TYPE.GRAMMAR
                suggestions.add(suggestion1)
                c.moveToNext()
            }
            c.close()
        } catch (sqlException: SQLiteException) {
            sqlException.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        return suggestions
    }

    /**
     * Returns the first grammar row for an id or a struct text, or a Grammar() with default fields
     * when nothing is found, the id is not a number or the query fails. With isID, "42" gives "id
     * = 42" while "4a" returns Grammar() at once. Text lookups use MATCH without a trailing *, so
     * only whole terms match, not prefixes.
     */
    fun searchGrammar(str: String, isID: Boolean = false): Grammar {
        val newStr = str.replace("'", "")
        var grammar: Grammar? = null
        var c: Cursor? = null
        try {
            var query: String
            if (isID) {
                val id = str.trim().toLongOrNull() ?: return Grammar()
                query = "SELECT * FROM grammar WHERE id = " + id
            } else {
                if (LanguageHelper.isJapanese(newStr)) {
                    query = "SELECT * FROM grammar WHERE struct MATCH '" + newStr + "' LIMIT 1"
                } else {
                    query = if (LanguageHelper.isVietnamese(newStr)) {
                        "SELECT * FROM grammar WHERE struct_vi MATCH '" + LanguageHelper.convertToVN(newStr) + "' LIMIT 1"
                    } else {
                        "SELECT * FROM grammar WHERE struct MATCH '" +
                                WanaKanaJava(false).toKana(newStr) +
                                "' OR struct_vi MATCH '" + newStr +
                                "' ORDER BY LENGTH(struct), LENGTH(struct_vi)" +
                                " LIMIT 1"
                    }
                }
            }

            c = readableDatabase.rawQuery(query, null)
            if (c.count > 0) {
                c.moveToFirst()
                grammar = Grammar(
                    c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("struct")),
                    c.getString(c.getColumnIndex("detail")),
                    c.getString(c.getColumnIndex("level")),
                    c.getString(c.getColumnIndex("struct_vi")),
                    c.getInt(c.getColumnIndex("favorite"))
                )
            }
        } catch (sqlException: SQLiteException) {
            sqlException.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } finally {
            c?.close()
        }
        return grammar ?: Grammar()
    }

    /**
     * Builds kanji suggestions the way searchKanji builds kanji: a hiragana query becomes the
     * shortest javi word with that reading, the keywords are its kanji plus search, rows come from
     * searchMultiKanji and are kept only when a keyword fits the kanji or its meaning. Each
     * Suggestion's phonetic holds the kanji's mean, or detail when mean is null. An empty result
     * or a query error returns getJavisSuggestion instead.
     */
    fun getKanjisSuggestion(convertQuery: String, search: String): List<Suggestion> {
        val queryUpperCase = convertUpperCase(convertQuery)
        var arrayList: ArrayList<Suggestion> = ArrayList<Suggestion>()
        var arrayList2: ArrayList<Suggestion> = ArrayList()
        var cursor: Cursor? = null
        try {
            val listSuggest = ArrayList<String>()
            val wordByPhonetic = if (LanguageHelper.isHiragana(queryUpperCase)) {
                val converted = getWordByPhonetic(queryUpperCase)
                if (converted.isNullOrEmpty()) queryUpperCase else converted
            } else {
                queryUpperCase
            }
            if (LanguageHelper.isJapanese(wordByPhonetic)) {
                // Keep every kanji character of the query as a keyword
                val characters =
                    wordByPhonetic.split(Regex("")).dropLastWhile { it.isEmpty() }.toTypedArray()
                (0 until characters.size - 1).filter {
                    LanguageHelper.isKanji(Character.codePointAt(characters[it + 1], 0))
                            && listSuggest.indexOf(characters[it + 1]) == -1
                }.forEach { listSuggest.add(characters[it + 1]) }
                // search joins the keywords unless already present, split on whitespace when it
                // holds spaces.
                if (!listSuggest.contains(search)) {
                    if (search.contains(" ")) {
                        listSuggest.addAll(search.split(Regex("\\s")).dropLastWhile { it.isEmpty() })
                    } else {
                        listSuggest.add(search)
                    }
                }
            } else if (wordByPhonetic.contains(" ")) {
                listSuggest.addAll(wordByPhonetic.split(Regex("\\s")).dropLastWhile { it.isEmpty() })
                if (!listSuggest.contains(search)) {
                    listSuggest.add(search)
                }
            } else {
                // search is added only when it differs from the query ignoring case and outer
                // spaces.
                if (search.trim().uppercase(Locale.getDefault())
                    != wordByPhonetic.trim().uppercase(Locale.getDefault())
                ) {
                    listSuggest.add(search)
                }
                listSuggest.add(wordByPhonetic)
            }
            val ss = searchMultiKanji(wordByPhonetic, search)

            cursor = readableDatabase.rawQuery(ss, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val suggestion = Suggestion()
                suggestion.id = cursor.getInt(cursor.getColumnIndex("id"))
                suggestion.word = cursor.getString(cursor.getColumnIndex("kanji"))
                var phonetic: String? = cursor.getString(cursor.getColumnIndex("mean"))
                if (phonetic == null) {
                    phonetic = cursor.getString(cursor.getColumnIndex("detail"))
                }
                suggestion.phonetic = phonetic
                suggestion.type = Suggestion.TYPE.KANJI
                arrayList.add(suggestion)
                cursor!!.moveToNext()
            }
            // The filtered list replaces arrayList and is then copied into arrayList2, which
            // decides the return value below.
            if (listSuggest.isNotEmpty()) {
                arrayList = if (listSuggest.isEmpty()) {
                    arrayList
                } else {
                    arrayList2 = java.util.ArrayList()
                    for (keyword in listSuggest) {
                        for (item in arrayList) {
                            if (keyword == item.word || (!item.phonetic.isNullOrBlank() && (keyword.uppercase(
                                    Locale.getDefault()
                                ) == item.phonetic!!.uppercase(Locale.getDefault()) || item.phonetic!!.uppercase(
                                    Locale.getDefault()
                                ).contains(
                                    "${
                                        keyword.uppercase(
                                            Locale.getDefault()
                                        )
                                    }, "
                                )
                                        || item.phonetic!!.uppercase(Locale.getDefault()).contains(
                                    ", ${
                                        keyword.uppercase(
                                            Locale.getDefault()
                                        )
                                    } "
                                )))
                            ) {
                                arrayList2.add(item)
                            }
                        }
                    }
                    arrayList2
                }
            }
            arrayList2 = arrayList
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // An empty list switches to word suggestions, which may in turn add or fall back to vija
        // suggestions.
        return if (arrayList2.isEmpty()) {
            getJavisSuggestion(convertQuery, search)
        } else {
            arrayList2
        }
    }

    /**
     * A level such as "N3" loses its N and is cast to an integer in SQL, so it compares with a
     * numeric level; each page holds 50 rows and page 2 starts at offset 50.
     */
    fun getKanjiByLevel(q: String, page: Int): List<Kanji> {
        val level = q.replace("N", "")
        val kanjis: MutableList<Kanji> = ArrayList()
        try {
            val db = this.readableDatabase
            val cs = db.rawQuery(
                "SELECT * FROM kanji where level = CAST(? AS INTEGER) limit 50 offset " + (page - 1) * 50,
                arrayOf(level)
            )
            cs.moveToFirst()
            while (!cs.isAfterLast) {
                val k = Kanji()
                k.mId = cs.getInt(cs.getColumnIndex("id"))
                k.mKanji = cs.getString(cs.getColumnIndex("kanji"))
                k.mMean = cs.getString(cs.getColumnIndex("mean"))
                k.mLevel = cs.getInt(cs.getColumnIndex("level"))
                k.mOn = cs.getString(cs.getColumnIndex("on"))
                k.mKun = cs.getString(cs.getColumnIndex("kun"))
                k.mImg = cs.getString(cs.getColumnIndex("img"))
                k.mDetail = cs.getString(cs.getColumnIndex("detail"))
                k.mShort = cs.getString(cs.getColumnIndex("short"))
                k.mFreq = cs.getInt(cs.getColumnIndex("freq"))
                k.mComp = cs.getString(cs.getColumnIndex("comp"))
                k.mStroke_count = cs.getInt(cs.getColumnIndex("stroke_count"))
                k.mCompdetail = cs.getString(cs.getColumnIndex("compDetail"))
                k.mExamples = cs.getString(cs.getColumnIndex("examples"))
                k.mFavorite = cs.getInt(cs.getColumnIndex("favorite"))
                k.mRemember = cs.getInt(cs.getColumnIndex("remember"))
                // A kanji with an empty mean shows its detail text instead, with each "##" turned
                // into a line break.
                if (k.mMean == null || k.mMean!!.isEmpty()) k.mMean =
                    k.mDetail?.replace("##", "\n")
                kanjis.add(k)
                cs.moveToNext()
            }
            cs.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return kanjis
    }

    /**
     * Returns a 50-row page of grammar for a level compared as text, with no N stripped, unlike
     * getKanjiByLevel; quotes are removed because the level is pasted into the literal. The
     * Grammar built here also carries remember, which searchGrammar does not read.
     */
    fun getGrammarByLevel(level: String, page: Int): List<Grammar> {
        val grammars = java.util.ArrayList<Grammar>()
        try {
            val cs = this.readableDatabase.rawQuery(
                "select * from grammar where level='${
                    level.replace(
                        "'",
                        ""
                    )
                }' limit 50 offset " + (page - 1) * 50, null
            )
            cs.moveToFirst()
            while (!cs.isAfterLast) {
                grammars.add(
                    Grammar(
                        cs.getInt(cs.getColumnIndex("id")),
                        cs.getString(cs.getColumnIndex("struct")),
                        cs.getString(cs.getColumnIndex("detail")),
                        cs.getString(cs.getColumnIndex("level")),
                        cs.getString(cs.getColumnIndex("struct_vi")),
                        cs.getInt(cs.getColumnIndex("favorite")),
                        cs.getInt(cs.getColumnIndex("remember"))
                    )
                )
                cs.moveToNext()
            }
            cs.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return grammars
    }

    /**
     * Counts kanji of a level and rounds up to 50-row pages: 120 rows give 3, 100 give 2 and none
     * give 0. The starting value 1 is returned only when the query throws.
     */
    fun getPageKanjiJLPT(level: String): Int {
        var cursor: Cursor? = null
        var pageCount = 1
        try {
            val db = this.readableDatabase
            cursor =
                db.rawQuery(
                    "SELECT id FROM kanji where level = CAST(? AS INTEGER)",
                    arrayOf(level.replace("N", ""))
                )
            val total = cursor.count
            pageCount = if (total % 50 == 0) {
                total / 50
            } else {
                total / 50 + 1
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return pageCount
    }

    /**
     * Same 50-row page count for grammar, with level compared as given, so "N3" stays "N3" here.
     */
    fun getPageGrammarJLPT(level: String): Int {
        var cursor: Cursor? = null
        var pageCount = 1
        try {
            val db = this.readableDatabase
            cursor = db.rawQuery("select id from grammar where level = ?", arrayOf(level))
            val total = cursor.count
            pageCount = if (total % 50 == 0) {
                total / 50
            } else {
                total / 50 + 1
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return pageCount
    }

    /**
     * Lists javi words whose mean JSON text holds a given "kind" or "field" value, 50 per page
     * sorted by reading. It is a LIKE over the stored text, not a JSON query: with isKind the
     * pattern lets any kind value ending in the type match, while the field pattern needs the
     * whole value to equal the type.
     */
    fun getSpecializedWord(type: String, isKind: Boolean, page: Int): List<Word> {
        val s = type.replace("'", "")
        val words: MutableList<Word> = ArrayList()
        var cursor: Cursor? = null
        try {
            val db = this.readableDatabase
            val query = if (isKind) {
                "SELECT id, word, mean, phonetic FROM javi WHERE mean LIKE '%\"kind\":\"%$s" + "\"%' ORDER BY phonetic LIMIT 50 OFFSET " + (page - 1) * 50
            } else {
                "SELECT id, word, mean, phonetic FROM javi WHERE mean LIKE '%\"field\":\"$s" + "\"%' ORDER BY phonetic LIMIT 50 OFFSET " + (page - 1) * 50
            }
            cursor = db.rawQuery(query, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val dictionary = Word()
                dictionary.id = cursor.getInt(cursor.getColumnIndex("id"))
                dictionary.word = cursor.getString(cursor.getColumnIndex("word"))
                dictionary.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                dictionary.mean = cursor.getString(cursor.getColumnIndex("mean"))
                words.add(dictionary)
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return words
    }

    /**
     * Page count for getSpecializedWord built from the same two patterns, so totals and pages line
     * up; 0 when nothing matches or the query fails.
     */
    fun getPageSpecializedWord(type: String, isKind: Boolean): Int {
        val s = type.replace("'", "")
        var cursor: Cursor? = null
        var pageCount = 0
        try {
            val db = this.readableDatabase
            val query = if (isKind) {
                "SELECT id FROM javi WHERE mean LIKE '%\"kind\":\"%$s\"%'"
            } else {
                "SELECT id FROM javi WHERE mean LIKE '%\"field\":\"$s\"%'"
            }
            cursor = db.rawQuery(query, null)
            val total = cursor.count
            pageCount = if (total % 50 == 0) {
                total / 50
            } else {
                total / 50 + 1
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return pageCount
    }
    /**
     * Collects favorite rows from javi and then vija into one list, javi first, with isJaVi
     * telling them apart; vija rows get no phonetic. If the vija query fails, the javi rows
     * already collected are still returned.
     */
    fun getWordFavorite(): MutableList<Word> {
        val words: MutableList<Word> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = this.readableDatabase.rawQuery(
                "SELECT * FROM javi where favorite = 1",
                null
            )
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val word = Word()
                word.id = cursor.getInt(cursor.getColumnIndex("id"))
                word.word = cursor.getString(cursor.getColumnIndex("word"))
                word.mean = cursor.getString(cursor.getColumnIndex("mean"))
                word.favorite = cursor.getInt(cursor.getColumnIndex("favorite"))
                word.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                word.isJaVi = true
                words.add(word)
                cursor.moveToNext()
            }
            // The first cursor is closed here before the variable is reused, since finally only
            // closes the second.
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
                word.isJaVi = false
                words.add(word)
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return words
    }

    /**
     * Every call runs a new query and builds a new list.
     */
    fun getGrammarFavorite(): MutableList<Grammar> {
        val grammars: MutableList<Grammar> =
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

    fun getKanjiFavorite(): MutableList<Kanji> {
        val kanjis: MutableList<Kanji> = ArrayList()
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
     * Runs on Dispatchers.IO and sets favorite on the row with this id in the named table; table,
     * favorite and id are pasted into the statement text.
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
     * Clears every favorite flag in one table, or in both word tables for the combined name, on
     * Dispatchers.IO.
     */
    suspend fun removeAllFavorite(table: String) {
        withContext(Dispatchers.IO) {
            try {
                val database = this@MyDatabase.readableDatabase
                // "javi, vija" clears the favorites of both word dictionaries
                if (table == "javi, vija") {
                    database?.execSQL("UPDATE javi SET favorite = 0 WHERE favorite = 1")
                    database?.execSQL("UPDATE vija SET favorite = 0 WHERE favorite = 1")
                } else database?.execSQL("UPDATE $table SET favorite = 0 WHERE favorite = 1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gives at most 10 kanji that have an image, in a fresh random order on every call. Gives
     * fewer if the table has fewer such rows.
     */
    fun getRandomKanji(): MutableList<Kanji> {
        val kanjis: MutableList<Kanji> = ArrayList()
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
     * Returns the shortest javi word whose reading matches, or null when nothing matches or the
     * query fails. A null argument is bound as the text "null" through toString().
     */
    private fun getWordByPhonetic(word: String?): String? {
        var cursor: Cursor? = null
        try {
            cursor = this.readableDatabase.rawQuery(
                "select word from javi where phonetic MATCH ? ORDER BY LENGTH(word) LIMIT 1",
                arrayOf(word.toString())
            )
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

    // Returns 0 when the word is found directly, 1 when related entries are found, -1 otherwise.
    fun isExistsWord(context: Context, search: String, convertQuery: String): Int {
        // fixQuery becomes the base form of a Japanese convertQuery that is not a known word,
        // otherwise stays convertQuery.
        var fixQuery = convertQuery

        if (LanguageHelper.isJapanese(convertQuery) && !BaseForm.isExistWord(convertQuery, context)) {
            val baseForm = BaseForm.getWordBaseForm(convertQuery, context)
            if (baseForm != convertQuery) {
                fixQuery = baseForm
            }
        }

        // Single and double quotes are removed before the text is bound.
        fixQuery = fixQuery.replace("\\s+", "").replace("'", "").replace("\"", "")
        var c: Cursor? = null
        var c2: Cursor? = null

        // Starts at -1; set to 0 on a direct hit, 1 once the kanji step starts, and back to -1
        // when the kanji query finds nothing.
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
            // No trailing * is added, so only whole-term hits count as direct.
            c = readableDatabase.rawQuery(q, arrayOf(fixQuery))
            // A hiragana query with no reading hit is retried on the word column, but with the raw
            // search text rather than fixQuery; otherwise c2 is the same cursor as c.
            c2 = if (c.count <= 0 && sql == "phonetic") {
                q = "select id from javi where word MATCH ? LIMIT 1"
                readableDatabase.rawQuery(q, arrayOf(search))
            } else {
                c
            }
            // A javi hit or any vija row for search counts as a direct hit and returns 0 at once.
            if (c2.count > 0 || isExitWordInViJa(search)) {
                isExist = 0
                c2.close()
                return isExist
            }

            // if not pure Japanese or pure VN
            val fixQuery2 = convertUpperCase(convertQuery)
            val hiragana: String
            // A hiragana convertQuery is swapped for the shortest javi word with that reading, if
            // there is one.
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
                if (!listSearch.contains(search)) {
                    if (search.contains(" ")) {
                        val a = search.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        listSearch.addAll(listOf(*a))
                    } else {
                        listSearch.add(search)
                    }
                }
                // Each branch that builds listSearch sets 1; the kanji query below decides whether
                // it stays.
                isExist = 1
            } else if (hiragana.contains(" ")) { // This not Japanese
                val list = hiragana.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                listSearch.addAll(listOf(*list))
                if (!listSearch.contains(search)) {
                    listSearch.add(search)
                }
                isExist = 1
            } else {
                if (hiragana.trim().toUpperCase() != search.trim().toUpperCase()) {
                    listSearch.add(search)
                }
                listSearch.add(hiragana)
                isExist = 1
            }
            c.close()
            c2.close()
            // 1 stands only if the kanji query for hiragana and search returns at least one row.
            q = searchMultiKanji(hiragana, search)
            c = readableDatabase.rawQuery(q, null)
            c2 = c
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
            c2?.close()
        }
        return -1
    }

    /**
     * True when any vija word matches the search text after quote removal, lower-casing and
     * convertToVN; false on no match or a query error.
     */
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
            c?.close()
        }
        return false
    }

    /**
     * Distinct non-null grammar categories, read afresh on every access, in the order SQLite
     * returns them.
     */
    val categoryGrammars: MutableList<String>
        get() {
            var c: Cursor? = null
            val list: MutableList<String> = ArrayList()
            try {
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
            c.moveToFirst()
            do {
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

    /**
     * Moves history from the h_word, h_kanji, h_grammar, h_cau and h_translate tables, where
     * present, into MyWordDatabase, then drops the news_offline, news_offline_diff and news_readed
     * tables. Each h_ table is dropped right after it is read, while insertHistories runs once
     * after all five are handled.
     */
    fun backupHistory(context: Context) {
        val histories = ArrayList<History>()
        var c: Cursor? = null
        val db = readableDatabase
        try {
            if (checkForTableExists("h_word")) {
                c = db.rawQuery("select * from h_word", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("word"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "word"
                    // dict is judged from the text itself: Japanese text counts as javi,
                    // everything else as vija.
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                c.close()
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
                c.close()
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
                c.close()
                db.execSQL("DROP TABLE IF EXISTS h_grammar")
            }
            if (checkForTableExists("h_cau")) {
                c = db.rawQuery("select * from h_cau", null)
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val history = History()
                    history.word = c.getString(c.getColumnIndex("cau"))
                    history.date = c.getLong(c.getColumnIndex("date"))
                    history.type = "sentence"
                    history.dict = if (LanguageHelper.isJapanese(history.word)) "javi" else "vija"
                    histories.add(history)
                    c.moveToNext()
                }
                c.close()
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
                c.close()
                db.execSQL("DROP TABLE IF EXISTS h_translate")
            }
            // All collected rows go over in one call, including an empty list when no history
            // table existed.
            MyWordDatabase.getInstance(context).insertHistories(histories)
            // The news tables are dropped whether or not any history table existed.
            db.execSQL("DROP TABLE IF EXISTS news_offline")
            db.execSQL("DROP TABLE IF EXISTS news_offline_diff")
            db.execSQL("DROP TABLE IF EXISTS news_readed")
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
    }

    /**
     * Turns a history entry into a Word: kanji history uses the first searchKanji result, sentence
     * history the first example, grammar history searchGrammar, and any other type goes through
     * getWord. id is set to the matching STATE_ constant. When h or its word is missing, or the
     * chosen lookup leaves word empty, getWord is used, and it falls back to a random javi entry.
     */
    fun getRandomWord(context: Context, h: History? = null): Word {

        val word = Word()

        // Only a history with a non-empty word and type reaches the typed lookups below.
        if (!h?.word.isNullOrEmpty()) {
            if (!h?.type.isNullOrEmpty()) {
                val wanaKanaJavaObj = WanaKanaJava(false)
                // The history text is tried as kana; if the converted form is not all Japanese,
                // the original text is used.
                var query = wanaKanaJavaObj.toKana(h!!.word)

                if (!LanguageHelper.isAllJapanese(query)) {
                    query = h.word!!
                }

                when (h.type) {
                    "kanji" -> {
                        val kanjis = searchKanji(query, h.word!!)

                        if (kanjis.isNotEmpty()) {
                            word.word = kanjis[0].mKanji
                            word.mean = kanjis[0].mMean

                            // A blank mean falls back to detail.
                            word.mean = if (kanjis[0].mMean.isNullOrBlank()) {
                                kanjis[0].mDetail
                            } else {
                                kanjis[0].mMean
                            }
                            word.id = STATE_KANJI
                        }
                    }
                    "sentence" -> {

                        val examples = searchSentence(query)

                        if (examples.isNotEmpty()) {
                            word.word = examples[0].content

                            word.mean = examples[0].mean
                            word.id = STATE_SENTENCE
                        }
                    }
                    "grammar" -> {
                        val grammar = searchGrammar(h.word!!)
                        word.word = grammar.mStruct
                        word.mean = grammar.mStruct_vi
                        word.id = STATE_GRAMMAR
                    }
                    else -> return getWord(context, h.word)
                }
            } else {
                getWord(context, h?.word)
            }
            return if (word.word.isNullOrEmpty()) {
                getWord(context, h?.word)
            } else {
                word
            }
        } else {
            return getWord(context, h?.word)
        }

    }

    /**
     * Looks a text up in javi when it or its kana form is all Japanese, otherwise in vija, takes
     * the first result and reduces its mean JSON to the first meaning with its first letter
     * capitalized. With no text, no result or a blank word it takes one random javi row instead;
     * an empty Word comes back only when even that finds nothing.
     */
    private fun getWord(context: Context, w: String?): Word {
        var word = Word()
        var cursor: Cursor? = null
        try {
            if (!w.isNullOrEmpty()) {
                val wk = WanaKanaJava(false)
                val query = wk.toKana(w)
                // isAllJapanese is checked on the raw text and on its kana form, so romaji that
                // converts fully to kana is searched in javi.
                val words = if (LanguageHelper.isAllJapanese(w!!) || LanguageHelper.isAllJapanese(query)) {
                    searchJavi(context, w, query, LIMIT_ALL)
                } else {
                    searchVija(context, w!!, w, LIMIT_ALL)
                }
                if (words.isNotEmpty()) {
                    word = words[0]
                    word.id = STATE_WORD
                    if (!word.mean.isNullOrBlank()) {
                        try {
                            // JSON that does not parse leaves the stored mean text as it is.
                            val meanObjectArray = Gson().fromJson<List<MeanJsonObject>>(word.mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
                            if (meanObjectArray != null && meanObjectArray.isNotEmpty()) {
                                word.mean = capitalizeFirstText(meanObjectArray[0].mean)
                            }
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            try {
                if (word.word.isNullOrBlank()) {
                    // Fallback when there was no text, no result, or the result had a blank word.
                    cursor = readableDatabase.rawQuery("select word, mean, phonetic from javi ORDER BY RANDOM() LIMIT 1", null)
                    if (cursor!!.count > 0) {
                        cursor.moveToFirst()
                        word.word = cursor.getString(cursor.getColumnIndex("word"))
                        word.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                        val mean = cursor.getString(cursor.getColumnIndex("mean"))
                        word.id = STATE_WORD
                        if (!mean.isNullOrEmpty()) {
                            try {
                                val meanObjectArray = Gson().fromJson<List<MeanJsonObject>>(mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
                                if (meanObjectArray != null && meanObjectArray.isNotEmpty()) {
                                    word.mean = capitalizeFirstText(meanObjectArray[0].mean)
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return word
    }

    /**
     * One random kanji as a Word with empty phonetic and id STATE_KANJI, using detail when mean is
     * blank; null when the table is empty or the query fails.
     */
    val randomWordKanji: Word? get() {
        var word: Word? = null
        var cursor: Cursor? = null
        try {
            val query = "select kanji, mean, detail from kanji ORDER BY RANDOM() LIMIT 1"
            cursor = this.readableDatabase.rawQuery(query, null)
            if (cursor!!.count > 0) {
                word = Word()
                cursor.moveToFirst()
                word.word = cursor.getString(cursor.getColumnIndex("kanji"))
                word.phonetic = ""
                word.id = STATE_KANJI

                val mean = cursor.getString(cursor.getColumnIndex("mean"))
                if (mean.isNullOrBlank()) {
                    word.mean = cursor.getString(cursor.getColumnIndex("detail"))
                } else {
                    word.mean = mean
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return word
    }

    /**
     * One random grammar structure as a Word, with struct_vi as its mean and id STATE_GRAMMAR;
     * null on an empty table or an error.
     */
    val randomWordGrammar: Word? get() {
        var word: Word? = null
        var cursor: Cursor? = null
        try {
            val query = "SELECT struct, struct_vi FROM grammar ORDER BY RANDOM() LIMIT 1"
            cursor = this.readableDatabase.rawQuery(query, null)
            if (cursor!!.count > 0) {
                word = Word()
                cursor.moveToFirst()
                word.word = cursor.getString(cursor.getColumnIndex("struct"))
                word.phonetic = ""
                word.id = STATE_GRAMMAR

                word.mean = cursor.getString(cursor.getColumnIndex("struct_vi"))
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return word
    }

    /**
     * Picks a random javi row whose word matches w and returns the capitalized first meaning from
     * its mean JSON. Returns null when nothing matches, the mean is empty or the JSON does not
     * parse; a valid but empty array returns the raw text.
     */
    fun getMeanByWord(w: String): String? {
        var cursor: Cursor? = null
        var mean: String? = null
        try {
            // RANDOM() ordering picks any one of the matching rows, so repeated calls can return
            // different meanings.
            val query = "select mean from javi where word MATCH ? ORDER BY RANDOM() LIMIT 1"
            cursor = readableDatabase.rawQuery(query, arrayOf(w))
            if (cursor!!.count > 0) {
                cursor.moveToFirst()
                var meanJson = cursor.getString(cursor.getColumnIndex("mean"))
                if (!meanJson.isNullOrEmpty()) {
                    try {
                        val meanObjectArray = Gson().fromJson<List<MeanJsonObject>>(meanJson, object : TypeToken<List<MeanJsonObject>>() {}.type)
                        if (meanObjectArray != null && meanObjectArray.isNotEmpty()) {
                            meanJson = capitalizeFirstText(meanObjectArray[0].mean)
                        }
                        mean = meanJson

                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }

                }

            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return mean
    }

    /**
     * Asks sqlite_master for a table of that name; unlike most methods here, a query error is not
     * caught.
     */
    fun checkForTableExists(table: String): Boolean {
        val query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(table))
        if (cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Returns struct_vi of the first grammar row whose struct matches the trimmed, quote-free
     * text, or null when nothing matches or the query fails. Unlike getMeanAndPhoneticEntry, the
     * stored struct is not checked for equality with the input.
     */
    fun getStructMeanByStruct(struct: String): String? {
        var struct = struct
        var mean: String? = null
        struct = struct.replace("'", "")
        struct = struct.trim()
        var cursor: Cursor? = null
        try {
            val query = "SELECT struct, struct_vi FROM grammar WHERE struct MATCH ? LIMIT 1"
            cursor = readableDatabase.rawQuery(query, arrayOf(struct))
            if (cursor!!.count > 0) {
                cursor.moveToFirst()
                mean = cursor.getString(cursor.getColumnIndex("struct_vi"))
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return mean
    }

    /**
     * Returns the full kanji row for an exact character, or a Kanji with id -1 and null fields
     * when it is missing or the query fails, so callers can test the id.
     */
    fun getKanji(kanji_: String): Kanji {
        var cursor: Cursor? = null
        try {
            val query = "SELECT * FROM kanji where kanji = ? limit 1"
            cursor = this.readableDatabase.rawQuery(query, arrayOf(kanji_))
            cursor!!.moveToFirst()
            if (cursor.count > 0) {
                return Kanji(
                        cursor.getInt(cursor.getColumnIndex("id")),//id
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
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return Kanji(-1, null, null, null, null, null, null, null, null)
    }

    /**
     * Returns up to LIMIT_PAGING (24) javi entries whose word or reading contains the text,
     * shortest first. On API 21 and 22 the pattern is prefix-only; later releases put * on both
     * sides of the text.
     */
    fun getExampleKanjis(search: String): MutableList<ExampleKanji> {
        var search = search
        search = convertUpperCase(search)
        val examples = ArrayList<ExampleKanji>()
        var cursor: Cursor? = null
        try {
            val pattern = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..(Build.VERSION_CODES.M - 1)) {
                "word: $search* OR phonetic: $search*"
            } else {
                "word: *$search* OR phonetic: *$search*"
            }
            val query = "SELECT * FROM javi WHERE javi MATCH ? ORDER BY LENGTH(word), LENGTH(phonetic) LIMIT $LIMIT_PAGING"
            cursor = this.readableDatabase.rawQuery(query, arrayOf(pattern))
            cursor!!.moveToFirst()
            while (!cursor.isAfterLast) {
                val example = ExampleKanji()
                example.m = cursor.getString(cursor.getColumnIndex("mean"))
                example.w = cursor.getString(cursor.getColumnIndex("word"))
                example.p = cursor.getString(cursor.getColumnIndex("phonetic"))
                examples.add(example)
                cursor.moveToNext()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return examples
    }

    /**
     * Returns up to limit random non-null values of one kanji column, taken from other kanji of
     * the same level.
     */
    fun getRandomColumnKanjis(_kanji: String, level: String, column: String, limit: Int): List<String> {

        val strings = ArrayList<String>()
        try {
            val quotedColumn = quoteIdentifier(column)
            // The column cannot be bound, so it is bracket-quoted; the kanji to leave out and the
            // level are bound, with N removed and a cast to integer as in getKanjiByLevel. The
            // cursor is read back with the bare column name.
            val query = "SELECT " + quotedColumn + " FROM kanji where kanji != ? AND level = CAST(? AS INTEGER) AND " + quotedColumn + " IS NOT NULL ORDER BY RANDOM() LIMIT " + limit
            val cursor = readableDatabase.rawQuery(query, arrayOf(_kanji, level.replace("N", "")))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                strings.add(cursor.getString(cursor.getColumnIndex(column)))
                cursor.moveToNext()
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        return strings
    }

    /**
     * Grammar version of getRandomColumnKanjis: random values of one column from other structures
     * of the same level, with the level compared as text.
     */
    fun getRandomColumnGrammars(struct: String, level: String, column: String, limit: Int): List<String> {

        val strings = ArrayList<String>()
        try {
            val quotedColumn = quoteIdentifier(column)
            val query = "SELECT " + quotedColumn + " FROM grammar where struct != ? AND level = ? AND " + quotedColumn + " IS NOT NULL ORDER BY RANDOM() LIMIT " + limit
            val cursor = readableDatabase.rawQuery(query, arrayOf(struct, level))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                strings.add(cursor.getString(cursor.getColumnIndex(column)))
                cursor.moveToNext()
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        return strings
    }

    /**
     * Wraps a name in square brackets and doubles any ] inside it, so "a]b" becomes "[a]]b]" and
     * is read as one identifier.
     */
    private fun quoteIdentifier(name: String): String {
        return "[" + name.replace("]", "]]") + "]"
    }

    /**
     * Returns up to limit random meanings from other entries, from javi when word is all Japanese
     * and from vija otherwise, each flattened by getMeansString.
     */
    fun getMeansRandom(word: String, limit: Int): MutableList<String> {
        var means = ArrayList<String>()
        try {
            val query: String = if (LanguageHelper.isAllJapanese(word)) {
                "SELECT mean FROM javi WHERE word != ? AND mean IS NOT NULL ORDER BY RANDOM() LIMIT " + limit
            } else {
                "SELECT mean FROM vija WHERE word != ? AND mean IS NOT NULL ORDER BY RANDOM() LIMIT " + limit
            }
            val cursor = readableDatabase.rawQuery(query, arrayOf(word))
            if (cursor.count > 0) {
                means = ArrayList()

                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val mean = cursor.getString(cursor.getColumnIndex("mean"))
                    means.add(getMeansString(mean))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

        return means
    }

    /**
     * Joins every non-null mean of a JSON array with ", ":
     * [{"mean":"a"},{"mean":null},{"mean":"b"}] gives "a, b". An empty array gives "", and text
     * that is not valid JSON is returned as it was.
     */
    private fun getMeansString(mean: String): String {
        return try {
            val lstJson: List<MeanJsonObject>? = Gson().fromJson(mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
            var meanReturn = ""
            if (lstJson != null && lstJson.isNotEmpty()) {
                for (temp in lstJson) {
                    if (temp.mean == null) continue
                    meanReturn += if (meanReturn != "") ", ${temp.mean}" else temp.mean
                }
            }
            meanReturn
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            mean
        }
    }

    /**
     * Nothing is created here; every method expects its tables to be present in the file this
     * helper opens.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    companion object {
        /**
         * Passed to SQLiteOpenHelper; since onUpgrade only calls the empty onCreate, raising it
         * changes no table.
         */
        const val DATABASE_VERSION = 1
        private val COLUMN_KANJI = "kanji"
        private val COLUMN_MEAN = "mean"
        private val TABLE_NAME = "words"
        private val COLUMN_JPD = "jpd"
        private val COLUMN_V = "verb"
        private val COLUMN_N_P = "n_p"
        private val COLUMN_ALL = "allwords"
        @Volatile
        private var myDatabase: MyDatabase? = null
        /**
         * Table names and language codes for the current file; the databaseName setter rewrites
         * all four together.
         */
        @JvmField var jaViName = "javi"
        @JvmField var viJaName = "vija"
        @JvmField var tranToCode = "vi"
        @JvmField var languageApp = "vi"
        // Switching the database also switches the dictionary names and language codes that go with it.
        @get:JvmName("databaseNameValue")
        var databaseName: String = "javn3"
            /**
             * A name not listed keeps the previous table names and codes, while databaseName
             * itself still takes the new value.
             */
            private set(value) {
                when (value) {
                    "jacn" -> {
                        jaViName = "jacn"
                        viJaName = "cnja"
                        tranToCode = "zh-CN"
                        languageApp = "zh-CN"
                    }
                    "jaen" -> {
                        jaViName = "jaen"
                        viJaName = "enja"
                        tranToCode = "en"
                        languageApp = "en"
                    }
                    "jaid" -> {
                        jaViName = "jaid"
                        viJaName = "idja"
                        tranToCode = "id"
                        languageApp = "id"
                    }
                    "jako" -> {
                        jaViName = "jako"
                        viJaName = "koja"
                        tranToCode = "ko"
                        languageApp = "ko"
                    }
                    "japh" -> {
                        jaViName = "japh"
                        viJaName = "phja"
                        tranToCode = "tl"
                        languageApp = "fil-PH"
                    }
                    "jatw" -> {
                        jaViName = "jatw"
                        viJaName = "twja"
                        tranToCode = "zh-TW"
                        languageApp = "zh-TW"
                    }
                    "javn3" -> {
                        jaViName = "javi"
                        viJaName = "vija"
                        tranToCode = "vi"
                        languageApp = "vi"
                    }
                    else -> {
                    }
                }
                field = value
            }

        /**
         * Creates the helper on first use and, with isChange, replaces it when the saved
         * dictionary position now maps to another file name. The name is read from
         * PreferencesHelper inside the lock, and the old helper is closed before the new one is
         * made, so an instance held from before a switch must not be used afterwards. Without
         * isChange an existing instance is returned even if the preference has changed.
         */
        fun getInstance(context: Context, isChange: Boolean = false): MyDatabase {
            if (myDatabase == null || isChange) {
                synchronized(this) {
                    val databaseNameLocal = LanguageHelper.getDatabaseName(PreferencesHelper(context).currentPositionDict)
                    // Example: with "javn3" open and a preference that maps to "jaen", isChange
                    // true sets databaseName, and through it jaViName "jaen" and viJaName "enja",
                    // closes the javn3 helper and opens "jaen.db".
                    if (myDatabase == null || (isChange && databaseName != databaseNameLocal)) {
                        databaseName = databaseNameLocal
                        myDatabase?.close()
                        myDatabase = MyDatabase(context.applicationContext,
                                "$databaseName.db")
                    }
                }
            }
            return myDatabase!!
        }

        /**
         * Closes and forgets the helper; the next getInstance reads the preference again and opens
         * that file.
         */
        fun closeInstance() {
            myDatabase?.close()
            myDatabase = null
        }

        // Getter-style forms of the names above, as many callers read them.
        fun getJaViName() = jaViName
        fun getViJaName() = viJaName
        fun getTranToCode() = tranToCode
        fun getLanguageApp() = languageApp
        fun getDatabaseName() = databaseName

        /**
         * Row cap for getExampleKanjis; LIMIT_ALL is the cap getWord passes to searchJavi and
         * searchVija.
         */
        const val LIMIT_PAGING = 24
        private const val LIMIT_ALL = 24

        // Values stored in Word.id to tell which kind of entry a word came from
        const val STATE_WORD = 0
        const val STATE_KANJI = 1
        const val STATE_SENTENCE = 2
        const val STATE_GRAMMAR = 3
    }
}
