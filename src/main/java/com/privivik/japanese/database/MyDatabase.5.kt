package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.LanguageHelper
import java.util.Locale

class MyDatabase(
    context: Context,
    private val databaseAccess: DatabaseAccess = DatabaseAccess.getInstance(context),
    preferences: android.content.SharedPreferences = PreferencesHelper.getDefaultPreferences(
        context
    )
) : SQLiteOpenHelper(
    context,
    PreferencesHelper.getCurrentDB(preferences),
    null,
    PreferencesHelper.getCurrentOldDBVersion(preferences)
) {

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
        return if (arrayList2.isEmpty()) {
            getJavisSuggestion(convertQuery, search)
        } else {
            arrayList2
        }
    }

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

}
