/*
 * Shows at most three example words for a kanji as flash cards, with the word, its reading and a
 * meaning. The meaning field may hold a JSON array of objects. When it does, Gson parses it and
 * the first object's mean is shown. In every other case, and when parsing fails or the array is
 * empty, the raw text is shown.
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
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.MeanJsonObject

class KanjiFlashCardAdapter(private val kanjis: List<ExampleKanji>) : RecyclerView.Adapter<KanjiFlashCardAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kanji_exmaple_flash_card, parent, false)
        return ViewHolder(view)
    }

    /**
     * For example, 5 examples give 3 cards and 2 examples give 2.
     */
    override fun getItemCount() = if (kanjis.size < 3) kanjis.size else 3

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < kanjis.size) {
            val kanji = kanjis[position]
            holder.textKanji.text = kanji.w.orEmpty()
            holder.textPhonetic.text = kanji.p.orEmpty()
            if (kanji.m != null) {
                val m = kanji.m
                // The prefix check stops plain-text meanings from being sent to Gson, and trim
                // allows leading whitespace.
                if (m != null && m.trim().startsWith("[{")) {
                    try {
                        val gson = Gson()
                        // The TypeToken keeps the List<MeanJsonObject> element type that erasure
                        // would otherwise lose.
                        val type = object : TypeToken<List<MeanJsonObject>>() {}.type
                        val meansJson: List<MeanJsonObject> = gson.fromJson(kanji.m, type)
                        if (meansJson.isNotEmpty()) {
                            holder.textMean.text = meansJson[0].mean.orEmpty()
                        } else {
                            holder.textMean.text = kanji.m.orEmpty()
                        }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        holder.textMean.text = kanji.m.orEmpty()
                    }

                } else {
                    holder.textMean.text = kanji.m.orEmpty()
                }
            } else {
                // Here m is null, so orEmpty clears any text left in a recycled view.
                holder.textMean.text = kanji.m.orEmpty()
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textKanji: TextView = itemView.findViewById(R.id.text_kanji)
        val textPhonetic: TextView = itemView.findViewById(R.id.text_phonetic)
        val textMean: TextView = itemView.findViewById(R.id.text_mean)

    }

}
