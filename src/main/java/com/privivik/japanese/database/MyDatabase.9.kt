package com.privivik.japanese.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.PreferencesHelper

class MyDatabase (context: Context, name: String)
    : SQLiteOpenHelper(context, name, null, DATABASE_VERSION) {

    companion object {
        private val COLUMN_KANJI = "kanji"
        private val COLUMN_MEAN = "mean"
        private val TABLE_NAME = "words"
        private val COLUMN_JPD = "jpd"
        private val COLUMN_V = "verb"
        private val COLUMN_N_P = "n_p"
        private val COLUMN_ALL = "allwords"
        @Volatile
        private var myDatabase: MyDatabase? = null
        var jaViName = "javi"
        var viJaName = "vija"
        var tranToCode = "vi"
        var languageApp = "vi"
        // Switching the database also switches the dictionary names and language codes that go with it.
        var databaseName: String = "javn3"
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
                        // Here the translation code and the app language code differ.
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

        fun getInstance(context: Context, isChange: Boolean = false): MyDatabase {
            if (myDatabase == null || isChange) {
                // Double-checked: the outer test skips the lock on the common path, and the inner
                // test stops two threads from both opening a database.
                synchronized(this) {
                    val databaseNameLocal = LanguageHelper.getDatabaseName(PreferencesHelper(context).currentPositionDict)
                    // Reopen only when the selected dictionary's database name differs, so a
                    // change request that keeps the same dictionary reuses the open instance.
                    if (myDatabase == null || (isChange && databaseName != databaseNameLocal)) {
                        databaseName = databaseNameLocal
                        // The previous instance is closed before the field is replaced, so at most
                        // one helper stays open.
                        myDatabase?.close()
                        myDatabase = MyDatabase(context.applicationContext,
                                "$databaseName.db")
                    }
                }
            }
            return myDatabase!!
        }

        /**
         * The next getInstance call opens a fresh instance.
         */
        fun closeInstance() {
            myDatabase?.close()
            myDatabase = null
        }

    }

    /**
     * Joins each entry's mean with ", ", so entries "a" and "b" give "a, b". An empty or null list
     * gives "", and malformed JSON returns the input unchanged.
     */
    private fun getMeansString(mean: String): String {
        return try {
            val lstJson: List<MeanJsonObject>? = Gson().fromJson(mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
            var meanReturn = ""
            if (lstJson != null && lstJson.isNotEmpty()) {
                for (temp in lstJson) {
                    meanReturn += if (meanReturn != "") ", ${temp.mean}" else temp.mean
                }
            }
            meanReturn
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            mean
        }
    }

    override fun onCreate(db: SQLiteDatabase) {}

}
