/*
 * Feeds a home-screen widget list with one row per saved word entry. The service hands each widget
 * host a ViewFactory: onCreate builds the preferences helper, onDataSetChanged reloads entries for
 * the list id stored in preferences, and getViewAt turns one entry into a RemoteViews with word,
 * reading and meaning. The entries, id and preferencesHelper fields live on the outer service, so
 * every factory it creates reads and writes the same values. With no entries, one placeholder row
 * asks the user to choose a subject.
 */
package com.privivik.japanese.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava

class WidgetService : RemoteViewsService() {
    /**
     * Stays null until onDataSetChanged first runs; getCount and getViewTypeCount then report a
     * single placeholder row.
     */
    private var entries: List<Entry>? = null
    private var id: Long = 0
    private lateinit var preferencesHelper: PreferencesHelper

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ViewFactory(intent)
    }

    inner class ViewFactory(intent: Intent) : RemoteViewsFactory {
        private var word: String? = ""
        private var phonetic: String? = ""
        private var mean: String? = ""

        private var mInstanceId = 0

        init {
            mInstanceId =
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        override fun onCreate() {
            // Must run before onDataSetChanged, which reads idWidget through this lateinit helper.
            preferencesHelper = PreferencesHelper(this@WidgetService.applicationContext)
        }

        override fun onDataSetChanged() {
            id = preferencesHelper.idWidget
            // The server id is looked up for the same local id, and both ids are passed when
            // loading the list's entries.
            entries = MyWordDatabase.getInstance(applicationContext).getEntries(
                id,
                MyWordDatabase.getInstance(applicationContext).getIdServer(id), 0
            )
        }

        override fun onDestroy() {}

        /**
         * Never returns less than 1, so null or empty data still yields the placeholder row built
         * in getViewAt.
         */
        override fun getCount(): Int {
            return if (entries != null) {
                if (entries!!.isEmpty())
                    1
                else
                    entries!!.size
            } else
                1
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(this@WidgetService.packageName, mLayoutIds[0])

            // Reads the entry at position directly, so position must be below entries.size.
            if (entries != null && entries!!.isNotEmpty()) {
                word = entries!![position].word
                phonetic = entries!![position].phonetic
                mean = entries!![position].mean

                if (position < entries!!.size) {
                    if (entries!![position].type == "jaja" || entries!![position].type == "jaen") {
                        mean = mean!!.replace("\n".toRegex(), "<br/>")
                    }
                }
                if (phonetic == null)
                    phonetic = ""
            } else {
                word = getString(R.string.no_data_widget)
                mean = getString(R.string.chose_subject)
                rv.setViewVisibility(R.id.tvLock_P, View.GONE)
            }

            var tmpKJ = word!!

            // For non-Japanese words the kanji text comes from the meaning: with mean "ab「漢字」c",
            // the 「 at index 2 precedes the 」 at index 5, so tmpKJ is "「漢字", the opening bracket
            // included; without that bracket pair the whole meaning is used.
            if (!LanguageHelper.isJapanese(word)) {
                if (mean!!.indexOf("「") in 0 until mean!!.indexOf("」")) {
                    tmpKJ = mean!!.substring(mean!!.indexOf("「"), mean!!.indexOf("」"))
                } else {
                    tmpKJ = mean!!
                }
            } else {
                // Japanese words that lack a reading get one looked up by word in MyDatabase.
                if (phonetic == "") {
                    phonetic = MyDatabase.getInstance(this@WidgetService.applicationContext)
                        .getPhoneticByWord(word!!)
                }
            }

            // Han-Viet reading of short words for the javn3 database, romaji otherwise
            var hanViet = ""
            if (preferencesHelper.hienThiHanViet) {
                if (MyDatabase.getDatabaseName() == "javn3") {
                    if (tmpKJ.length <= 5) {
                        // Splitting on the empty regex yields a leading empty element, e.g. "日本"
                        // gives ["", "日", "本"], so the loop starts at 1. Each character's
                        // non-empty MiniKanjiHelper result is appended after a space.
                        val w = tmpKJ.split("".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        (1 until w.size).asSequence()
                            .map { MiniKanjiHelper.getResult(w[it]) }
                            .filter { it != "" }
                            .forEach { hanViet += " $it" }
                    }
                } else {
                    if (phonetic != null && !phonetic!!.isBlank()) {
                        // Other databases show the reading converted to romaji instead.
                        hanViet = WanaKanaJava(false).toRomaji(phonetic)
                    }
                }
            }
            val tmpPH = hanViet
            // The extra reading is appended to the phonetic text inside corner brackets.
            if (!tmpPH.isBlank()) phonetic += "「$tmpPH」"

            // The literal text "null" is treated like a missing word and hides the view.
            if (word == null || word == "" || word == "null") {
                rv.setViewVisibility(R.id.tvLock_W, View.GONE)
            } else {
                rv.setTextViewText(R.id.tvLock_W, word)
            }
            if (phonetic == null || phonetic == "") {
                rv.setViewVisibility(R.id.tvLock_P, View.GONE)
            } else {
                rv.setTextViewText(R.id.tvLock_P, phonetic)
            }

            if (mean == null || mean == "" || mean == "null") {
                rv.setViewVisibility(R.id.tvLock_M, View.GONE)
            } else {
                rv.setTextViewText(R.id.tvLock_M, mean)
            }
            return rv
        }

        override fun getLoadingView(): RemoteViews? {
            return null
        }

        /**
         * Mirrors getCount: one type per entry, at least 1.
         */
        override fun getViewTypeCount(): Int {
            return if (entries != null) {
                if (entries!!.isEmpty())
                    1
                else
                    entries!!.size
            } else
                1
        }

        override fun getItemId(position: Int): Long {
            // Ids are the row positions.
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

    }

    companion object {
        /**
         * Single layout used for every row, read by index 0 in getViewAt.
         */
        internal val mLayoutIds = intArrayOf(R.layout.layout_widget_main)
    }
}
