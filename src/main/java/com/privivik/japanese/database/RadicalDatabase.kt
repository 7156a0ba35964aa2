/*
 * Reads radicals and radical-to-kanji links from an SQLite database shipped as an asset and opened
 * through SQLiteAssetHelper. getRadicalByStrokeCount lists the radicals for one stroke count.
 * getListIdKanjiByIdRadical turns the chosen radical ids into a comma-separated string of ids for
 * the kanji linked to every one of them. Both catch SQLite and illegal-state errors and return
 * whatever was gathered.
 */
package com.privivik.japanese.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import com.privivik.japanese.model.data.Radical

class RadicalDatabase(context: Context) : SQLiteAssetHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each Radical gets the requested stroke_count, so for 8 every radical is labelled 8 even when
     * its stored count is higher.
     */
    @Suppress("MoveVariableDeclarationIntoWhen")
    fun getRadicalByStrokeCount(stroke_count: Int): List<Radical> {
        val listRadical = ArrayList<Radical>()
        var cursor: Cursor? = null
        try {
            // Stroke count 8 stands for 8 strokes or more
            val query = when (stroke_count) {
                8 -> "select id, radical from radicals where stroke_count >= $stroke_count"
                else -> "select id, radical from radicals where stroke_count = $stroke_count"
            }
            cursor = readableDatabase.rawQuery(query, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val radical = cursor.getString(cursor.getColumnIndex("radical"))
                    val idKan = cursor.getInt(cursor.getColumnIndex("id"))
                    listRadical.add(Radical(idKan, radical, stroke_count))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return listRadical
    }

    // Comma-separated ids of the kanji that contain all the given radicals.
    fun getListIdKanjiByIdRadical(radicalsId: List<Int>?): String {
        val listKanjiId = StringBuilder()
        var strKanjiId = ""
        // Null or empty input returns an empty string without touching the database.
        if (radicalsId == null || radicalsId.isEmpty()) {
            return strKanjiId
        }
        // One id gives a plain select. For ids [3, 7] the loop builds "SELECT kanji … = 3
        // INTERSECT SELECT kanji … = 7", which keeps only the kanji linked to both.
        val query: String = if (radicalsId.size == 1) {
            "select kanji from radical_lookup where radical = " + radicalsId[0]
        } else {
            val rawSQL = StringBuilder()
            for (i in radicalsId.indices) {
                rawSQL.append("SELECT kanji FROM radical_lookup ")
                rawSQL.append("WHERE radical_lookup.radical = ")
                rawSQL.append(radicalsId[i])
                if (i < radicalsId.size - 1) {
                    rawSQL.append(" INTERSECT ")
                }
            }
            rawSQL.toString()
        }
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(query, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val idKan = cursor.getInt(cursor.getColumnIndex("kanji"))
                    // Every id is followed by a comma, as in "12,40,"; the trailing comma is
                    // removed below.
                    listKanjiId.append(idKan).append(",")
                    cursor.moveToNext()
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        strKanjiId = listKanjiId.toString()
        // Turns "12,40," into "12,40"; an empty result, including after an error, stays empty.
        if (strKanjiId.isNotEmpty()) strKanjiId = strKanjiId.substring(
            0,
            strKanjiId.length - 1
        )
        return strKanjiId
    }

    companion object {
        private const val DATABASE_NAME = "component.db"
        private const val DATABASE_VERSION = 1
    }

}
