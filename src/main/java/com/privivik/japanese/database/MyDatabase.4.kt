package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava

class MyDatabase(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Pages are 1-based with 24 rows each, so page 3 reads OFFSET 48. A level or category equal to
     * `all` adds no filter for that field. SQLite errors are printed and whatever rows were read
     * so far are returned.
     */
    fun searchGrammars(search: String, level: String, category: String, all: String, page: Int): List<Grammar> {
        var where = ""
        val whereArgs = ArrayList<String>()
        // If the grammar table has no category column, the category argument is ignored and only
        // level can filter.
        val fieldExist = isFieldExist("grammar", "category")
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
                    query = "SELECT * FROM grammar LIMIT 24 OFFSET " + (page - 1) * 24
                } else {
                    query = "SELECT * FROM grammar WHERE " + where + " LIMIT 24 OFFSET " + (page - 1) * 24
                }
            } else {
                // Quotes are removed so the search text cannot break out of the SQL literals
                var upper = convertUpperCase(search).replace("'", "")
                if (where.trim().isEmpty()) {
                    if (LanguageHelper.isJapanese(upper)) {
                        // The trailing * turns MATCH into a prefix search. Ordering by length puts
                        // the shortest structures first.
                        query = "SELECT * FROM grammar WHERE struct MATCH '" + upper + "*' ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset " + (page - 1) * 24
                    } else if (LanguageHelper.isVietnamese(upper)) {
                        query = "SELECT * FROM grammar WHERE struct_vi MATCH '" + LanguageHelper.convertToVN(upper) +
                                "*' ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    } else {
                        // Text that is neither Japanese nor Vietnamese is tried two ways:
                        // converted to kana against struct, and as typed against struct_vi.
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
                        // The filter comes first and the two LIKE tests are in parentheses, so
                        // their OR cannot match rows outside the level or category.
                        query = "select * from grammar where " + where + " AND (struct LIKE '%" +
                                WanaKanaJava(false).toKana(upper) + "%' OR struct_vi LIKE '%" + upper +
                                "%') ORDER BY LENGTH" +
                                "(struct), LENGTH" +
                                "(struct_vi) LIMIT 24 offset ${(page - 1) * 24}"
                    }
                }
            }

            // The values in whereArgs bind to the ? placeholders in `where`, in the order added,
            // so level must be added before category. The search text is put into the SQL string
            // itself, not bound.
            c = readableDatabase.rawQuery(query, whereArgs.toTypedArray())
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            c!!.moveToFirst()
            while (!c.isAfterLast) {
                val gr = Grammar()
                gr.mId = c.getInt(c.getColumnIndex("id"))
                gr.mStruct = c.getString(c.getColumnIndex("struct"))
                gr.mLevel = c.getString(c.getColumnIndex("level"))
                gr.mStruct_vi = c.getString(c.getColumnIndex("struct_vi"))
                if (fieldExist) {
                    // This is read only when the column exists, because getColumnIndex would
                    // otherwise return -1.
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
            // The cursor is closed here, so it is released even when the query or a read throws.
            c?.close()
        }
        return grammars
    }

    /**
     * Returns up to 50 JAVI rows. When isSearchViJa is true, VIJA rows are appended after them.
     */
    fun getJavisSuggestion(
        convertQuery: String, search: String, isSearchViJa: Boolean = true
    ): List<Suggestion> {
        val convert = convertUpperCase(convertQuery).replace("'", "")
        val suggestions = ArrayList<Suggestion>()
        var c: Cursor? = null
        try {
            var strQuery: String
            // Hiragana input is matched against the phonetic column; anything else is matched
            // against word.
            val column = if (WanaKanaJava(false).isHiragana(convert)) "phonetic" else "word"
            // Japanese search text, or a javi table without a han column, searches only the word
            // or phonetic column.
            if (LanguageHelper.isJapanese(search) || !isFieldExist("javi", "han")) {
                strQuery = "select id, word, mean, phonetic from javi where " + column +
                        " MATCH '" + convert + "*' ORDER BY LENGTH" +
                        "(word), LENGTH" +
                        "(phonetic), seq LIMIT 50"
            } else {
                // The single MATCH string uses column prefixes, so it can hit either the chosen
                // word or phonetic column or the han column.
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
            // Column indexes are looked up once. Only id, word, phonetic and mean are read,
            // whichever SELECT was used.
            val idIndex = c.getColumnIndex("id")
            val wordIndex = c.getColumnIndex("word")
            val phoneticIndex = c.getColumnIndex("phonetic")
            val meanIndex = c.getColumnIndex("mean")
            while (!c.isAfterLast) {
                val suggestion1 = Suggestion()
                suggestion1.setId(c.getInt(idIndex))
                suggestion1.setWord(c.getString(wordIndex))
                suggestion1.setPhonetic(c.getString(phoneticIndex))
                suggestion1.setMean(c.getString(meanIndex))
                suggestion1.setType(Suggestion.TYPE.JAVI)
                suggestions.add(suggestion1)
                c.moveToNext()
            }
            if (isSearchViJa) {
                // false stops getVijasSuggestion from calling back into this method, so the two
                // cannot recurse into each other.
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
     * Returns up to 50 VIJA rows. When there are none and isSearchJavi is true, JAVI results are
     * returned instead.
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
                suggestion1.setId(c.getInt(idIndex))
                suggestion1.setWord(c.getString(wordIndex))
                suggestion1.setMean(c.getString(meanIndex))
                suggestion1.setType(Suggestion.TYPE.VIJA)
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
                // false keeps getJavisSuggestion from appending VIJA rows again, and stops the two
                // methods from calling each other in a loop.
                return getJavisSuggestion(search, search, false)
            }
        }
        return suggestions
    }

    fun getGrammarsSuggestion(search: String): List<Suggestion> {
        val convert = convertUpperCase(search).replace("'", "")
        val suggestions = ArrayList<Suggestion>()
        var c: Cursor? = null
        try {
            var strQuery: String
            var newConvert = convert
            // A lowercase JLPT level ("n1".."n5") lists the grammar of that level
            var isLevel = false
            if (newConvert == "n1" || newConvert == "n2" || newConvert == "n3" || newConvert == "n4" || newConvert == "n5") {
                // The value is uppercased before the query, so "n3" selects rows whose level is
                // 'N3'.
                newConvert = newConvert.toUpperCase()
                isLevel = true
            }
            if (isLevel) {
                // Level listings return at most 24 rows and have no paging.
                strQuery = "select * from grammar where level = '" + newConvert + "' ORDER BY LENGTH(struct), LENGTH(struct_vi) LIMIT 24"
            } else {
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
                suggestion1.setId(c.getInt(c.getColumnIndex("id")))
                suggestion1.setWord(c.getString(c.getColumnIndex("struct")))
                // For grammar suggestions the level is carried in the phonetic field.
                suggestion1.setPhonetic(c.getString(c.getColumnIndex("level")))
                suggestion1.setMean(c.getString(c.getColumnIndex("struct_vi")))
                suggestion1.setType(Suggestion.TYPE.GRAMMAR)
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
     * Never returns null. When nothing matches, the id cannot be parsed, or a SQLite error occurs,
     * an empty Grammar() is returned.
     */
    fun searchGrammar(str: String, isID: Boolean): Grammar {
        val newStr = str.replace("'", "")
        var grammar: Grammar? = null
        var c: Cursor? = null
        try {
            var query: String
            if (isID) {
                // Only a parsed Long reaches the SQL, so " 42 " becomes 42 and "4a" returns an
                // empty Grammar without running a query.
                val id = str.trim().toLongOrNull() ?: return Grammar()
                query = "SELECT * FROM grammar WHERE id = " + id
            } else {
                if (LanguageHelper.isJapanese(newStr)) {
                    // There is no * here, so the match is on whole tokens, and LIMIT 1 keeps only
                    // the first row.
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
            // The count check means an empty result is never read.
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
}
