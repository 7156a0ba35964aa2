package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.History
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.capitalizeFirstText

class MyDatabase(context: Context, private val DATABASE_NAME: String, factory: SQLiteDatabase.CursorFactory?, private val DATABASE_VERSION: Int) : SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    fun getRandomWord(context: Context, h: History?): Word {

        val word = Word()

        // History entries with a word and a type are looked up in the matching table. Anything
        // that yields no word falls back to getWord, which in turn falls back to a random
        // dictionary entry.
        if (!h?.word.isNullOrEmpty()) {
            if (!h?.type.isNullOrEmpty()) {
                val wanaKanaJavaObj = WanaKanaJava(false)
                // Romaji is converted to kana. If the result is still not all Japanese, the
                // original text is searched instead.
                var query = wanaKanaJavaObj.toKana(h!!.word)

                if (!LanguageHelper.isAllJapanese(query)) {
                    query = h.word
                }

                when (h.type) {
                    "kanji" -> {
                        val kanjis = searchKanji(query, h.word!!)

                        if (kanjis.isNotEmpty()) {
                            word.word = kanjis[0].mKanji
                            word.mean = kanjis[0].mMean

                            // This replaces the assignment above. A blank kanji meaning is
                            // replaced by the detail column.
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
                        // The grammar result is used as is. An empty struct is caught by the
                        // fallback below.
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
            // A lookup that matched nothing leaves word.word empty, which sends the request to the
            // plain word search.
            return if (word.word.isNullOrEmpty()) {
                getWord(context, h?.word)
            } else {
                word
            }
        } else {
            return getWord(context, h?.word)
        }

    }

    private fun getWord(context: Context, w: String?): Word {
        var word = Word()
        var cursor: Cursor? = null
        try {
            if (!w.isNullOrEmpty()) {
                val wk = WanaKanaJava(false)
                val query = wk.toKana(w)
                // The Japanese-Vietnamese table is used when either the raw text or its kana form
                // is all Japanese. Otherwise the Vietnamese-Japanese table is used.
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
                            // The mean column holds a JSON array of MeanJsonObject, and only the
                            // first meaning is shown, capitalised. If the JSON does not parse,
                            // word.mean keeps the raw string.
                            val meanObjectArray = Gson().fromJson<List<MeanJsonObject>>(word.mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
                            if (meanObjectArray != null && meanObjectArray.isNotEmpty()) {
                                word.mean = capitalizeFirstText(meanObjectArray[0].mean)
                            } else {
                                meanObjectArray[0].mean
                            }
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            // This has its own catch, so a failure of the random query still returns whatever the
            // search above found.
            try {
                // This runs when the input was empty or no usable word was found. A random javi
                // row takes its place.
                if (word.word.isNullOrBlank()) {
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
                                } else {
                                    meanObjectArray[0].mean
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
            // Only the random-row cursor is stored in this variable, so that is the one closed
            // here.
            cursor?.close()
        }
        return word
    }

    /**
     * Returns null when the kanji table is empty or the query fails. Kanji rows carry no reading
     * here, so phonetic is left empty.
     */
    fun getRandomWordKanji(): Word? {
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
                // A blank meaning falls back to the detail text, as in getRandomWord.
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
     * Returns null when the grammar table is empty or the query fails. The Vietnamese structure
     * text serves as the meaning.
     */
    fun getRandomWordGrammar(): Word? {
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

    fun getMeanByWord(w: String): String? {
        var cursor: Cursor? = null
        var mean: String? = null
        try {
            // A full-text match may hit several entries, and one of them is picked at random.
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
                        } else {
                            meanObjectArray[0].mean
                        }
                        // This is reached only when the JSON parsed. Malformed JSON leaves the
                        // result null rather than returning raw JSON.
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

    fun checkForTableExists(table: String): Boolean {
        // The table name is bound as a parameter against sqlite_master, so any string can be
        // checked.
        val query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(table))
        if (cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    fun getStructMeanByStruct(struct: String): String? {
        var struct = struct
        var mean: String? = null
        // Single quotes are removed and the text is trimmed before it is used as a full-text MATCH
        // pattern.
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

    fun getKanji(kanji_: String): Kanji {
        var cursor: Cursor? = null
        try {
            val query = "SELECT * FROM kanji where kanji = ? limit 1"
            cursor = this.readableDatabase.rawQuery(query, arrayOf(kanji_))
            // On an empty cursor moveToFirst returns false, and the count check below then skips
            // building the Kanji.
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
        // A Kanji with id -1 is returned when no row matches or the query fails, so callers must
        // check the id rather than expect null.
        return Kanji(-1, null, null, null, null, null, null, null, null)
    }

    fun getExampleKanjis(search: String): MutableList<ExampleKanji> {
        var search = search
        search = convertUpperCase(search)
        val examples = ArrayList<ExampleKanji>()
        var cursor: Cursor? = null
        try {
            // Android 5.0 and 5.1 (LOLLIPOP up to, but not including, M) get prefix-only terms
            // like "word: abc*". Every other version also gets a leading "*", as in "word: *abc*".
            val pattern = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..(Build.VERSION_CODES.M - 1)) {
                "word: $search* OR phonetic: $search*"
            } else {
                "word: *$search* OR phonetic: *$search*"
            }
            // MATCH on the table name searches all indexed columns of javi. Shorter words and
            // readings come first, capped at LIMIT_PAGING (24) rows.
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

    fun getRandomColumnKanjis(_kanji: String, level: String, column: String, limit: Int): List<String> {

        val strings = ArrayList<String>()
        try {
            val quotedColumn = quoteIdentifier(column)
            // The limit is an Int, so concatenating it cannot add SQL text. The kanji passed in is
            // excluded so it does not appear among the random picks.
            val query = "SELECT " + quotedColumn + " FROM kanji where kanji != ? AND level = CAST(? AS INTEGER) AND " + quotedColumn + " IS NOT NULL ORDER BY RANDOM() LIMIT " + limit
            // The level arrives as "N3" and the column holds numbers, so "N3" becomes "3" and is
            // cast to INTEGER. Grammar levels are compared as given.
            val cursor = readableDatabase.rawQuery(query, arrayOf(_kanji, level.replace("N", "")))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // The result column is read by its bare name, because SQLite names the column
                // without the brackets used in the query.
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

    private fun quoteIdentifier(name: String): String {
        // Column names cannot be bound as "?" parameters, so they are spliced in as bracketed
        // SQLite identifiers. Any "]" is doubled so the name cannot end the bracket early: "a]b"
        // becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]"
    }

    fun getMeansRandom(word: String, limit: Int): MutableList<String> {
        var means = ArrayList<String>()
        try {
            // The source table follows the script of the word. The word itself is excluded so that
            // its own meaning is not among the random ones.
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
                    // Each raw mean is passed through getMeansString before it is returned.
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

    companion object {
        /**
         * Both limits are 24. LIMIT_PAGING is public for paging callers, while LIMIT_ALL caps
         * getWord's search.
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
