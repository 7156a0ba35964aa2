package com.privivik.japanese.database

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import com.google.gson.Gson
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.utils.LanguageHelper.convertToVN
import com.privivik.japanese.utils.LanguageHelper.isHiragana
import com.privivik.japanese.utils.LanguageHelper.isJapanese
import com.privivik.japanese.utils.LanguageHelper.isKanji
import com.privivik.japanese.utils.LanguageHelper.isVietnamese
import com.privivik.japanese.utils.WanaKanaJava

class MyDatabase(context: Context?) : SQLiteOpenHelper(context, DATA_NAME, null, DATA_VERSION) {

    @SuppressLint("Range")
    fun getListExampleByListId(ids: List<Int>?): List<Example?> {
        val exampleList = ArrayList<Example?>()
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

    fun searchKanji(convertQuery: String, term: String) : List<Kanji> {
        var list = ArrayList<Kanji>()
        val newList = ArrayList<Kanji>()
        val filterMore = convertUpperCase(convertQuery)
        var cursor: Cursor? = null
        try {
            val listStrFilter = ArrayList<String>()
            val getKanjiPhonetic = if (isHiragana(filterMore)) {
                val word = getWordByPhonetic(filterMore)
                if (word != null && word.isNotEmpty()) word else filterMore
            } else {
                filterMore
            }
            if (isJapanese(getKanjiPhonetic)) {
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
                    if (term.trim().toUpperCase() != getKanjiPhonetic.trim().toUpperCase()) {
                        listStrFilter.add(term)
                    }
                    listStrFilter.add(getKanjiPhonetic)
                }
            }
            val sqLiteDatabase: SQLiteDatabase = readableDatabase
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
            if (listStrFilter.isNotEmpty()) {
                listStrFilter.forEach { filterStr ->
                    list.forEach { kanjiNew ->
                        val mean: String? = if (databaseName == "javn3.db") kanjiNew.mMean else kanjiNew.mDetail
                        val find = filterStr == kanjiNew.mKanji || !mean.isNullOrBlank()
                                && (filterStr.toUpperCase() == mean.toUpperCase() || mean.toUpperCase()
                            .contains("${filterStr.toUpperCase()}, ") || mean.toUpperCase()
                            .contains(", ${filterStr.toUpperCase()} "))
                        if (find) {
                            newList.add(kanjiNew)
                        }
                    }
                }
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

}
