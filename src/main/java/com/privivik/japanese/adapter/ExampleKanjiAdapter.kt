/*
 * Binds a list of ExampleKanji entries into item_example_kanji rows, showing w, a bracketed p, an
 * optional hint and a text taken from m. Each bind reads preferencesHelper and
 * MyDatabase.databaseName, so a change to either shows up on the next rebind. For the "javn3"
 * database the hint comes from MiniKanjiHelper; otherwise it is the WanaKanaJava romaji of p.
 * Tapping a row hands a search string to itemClickCallback.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava

class ExampleKanjiAdapter(
    private val preferencesHelper: PreferencesHelper,
    items: List<ExampleKanji>,
    private val itemClickCallback: SearchCallback
) :
    RecyclerView.Adapter<ExampleKanjiAdapter.ViewHolder>() {
    // The screen refills this list in place, so it holds a copy of the list it is given.
    var items: MutableList<ExampleKanji> = items.toMutableList()

    /**
     * Created on first use, which happens only when the hint setting is on, the database is not
     * "javn3" and p is not blank; after that it is reused for every bind.
     */
    private val wanaKanaJava: WanaKanaJava by lazy {
        WanaKanaJava(false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_example_kanji, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Guards against a position past the end, for example when items is replaced with a
        // shorter list before the adapter is notified; such a row is left unchanged.
        if (position < items.size) {
            val item = items[position]
            holder.wordTv!!.text = item.w ?: ""

            // p is shown empty when it is one of the three literal placeholder values or
            // LanguageHelper.isVietnamese accepts it; only other p values get the 「」 brackets.
            if (item.p != null && item.p != "xxx。" && item.p != "xxx" && item.p != "null"&& !LanguageHelper.isVietnamese(item.p)) {
                holder.phoneticTv!!.text = "「${item.p}」"
            } else {
                holder.phoneticTv!!.text = ""
            }

            // Only an explicit true turns the hint on; any other value leaves it empty.
            val hintHV = if (preferencesHelper.hienThiHanViet == true) {
                if (MyDatabase.databaseName == "javn3") {
                    // A null w falls back to 6 and fails the check, so the w!! below only runs on
                    // a non-null w of at most five characters; longer values get no hint.
                    if ((item.w?.length ?: 6) < 6) {
                        // split the word into single characters, dropping trailing empty parts
                        val words = item.w!!.split(Regex("")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Splitting "abc" on an empty regex gives ["", "a", "b", "c", ""].
                        // Dropping the trailing empty part leaves ["", "a", "b", "c"], and
                        // starting at index 1 skips the leading empty part. Each non-empty
                        // MiniKanjiHelper result is appended with a leading space, giving for
                        // example " r1 r2".
                        var result = ""
                        (1 until words.size).asSequence()
                            .map { i -> MiniKanjiHelper.getResult(words[i]) }
                            .filter { it != "" }
                            .forEach { result += " $it" }
                        result
                    } else {
                        ""
                    }
                } else {
                    if (item.p.isNullOrBlank()) {
                        ""
                    } else {
                        wanaKanaJava.toRomaji(item.p)
                    }
                }
            } else {
                ""
            }
            // Every branch sets the text, including empty ones, so a recycled row never keeps the
            // previous row's hint.
            if (hintHV.isNotBlank()) {
                holder.miniKanjiTv!!.text = " 「$hintHV」"
            } else {
                holder.miniKanjiTv!!.text = ""
            }

            // Only an m that starts with "[{" after trimming is parsed as a JSON array of
            // MeanJsonObject, and the first element's mean is shown. An empty array, malformed
            // JSON or any other m shows m as raw text.
            if (item.m != null && item.m?.trim()?.startsWith("[{") == true) {
                try {
                    val listMean: List<MeanJsonObject> = Gson().fromJson(
                        item.m, object : TypeToken<List<MeanJsonObject>>() {}.type
                    )
                    if (listMean.isNotEmpty()) {
                        holder.meanTv!!.text = listMean[0].mean ?: ""
                    } else {
                        holder.meanTv!!.text = item.m ?: ""
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    holder.meanTv!!.text = item.m ?: ""
                }
            } else {
                holder.meanTv!!.text = item.m ?: ""
            }

            // The listener is set again on every bind so it captures this row's item; the search
            // string is w, or p if w is null, or an empty string if both are null.
            holder.itemView.setOnClickListener {
                itemClickCallback.onSearch(item.w ?: item.p ?: "")
            }
            // chỉ hiển thị border khi không phải item cuối
            holder.border!!.visibility = if (position == items.size - 1) View.GONE else View.VISIBLE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var wordTv: TextView? = itemView.findViewById(R.id.tv_word)
        var phoneticTv: TextView? = itemView.findViewById(R.id.tv_phonetic)
        var miniKanjiTv: TextView? = itemView.findViewById(R.id.tv_minikanji)
        var meanTv: TextView? = itemView.findViewById(R.id.tv_mean)
        var border: View? = itemView.findViewById(R.id.boder)
    }
}
