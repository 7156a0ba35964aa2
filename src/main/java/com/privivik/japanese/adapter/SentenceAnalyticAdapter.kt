/*
 * Binds a list of Word rows into cards showing the word, a short meaning, an optional phonetic
 * reading and a divider, and reports taps through two optional callbacks. onBindViewHolder chooses
 * how each meaning is shown: text that looks like a JSON array of MeanJsonObject is parsed with
 * Gson and shown as bullet lines, and anything else is shown as is. Row clicks report the adapter
 * position, while the speaker button reports a string. Callers that need the text for a clicked
 * position can index listStringWord, whose entries follow row order.
 */
package com.privivik.japanese.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.MeanJsonObject

class SentenceAnalyticAdapter(
    private val items: List<Word>,
    private val speakCallback: StringCallback?,
    private val itemClickListener: IntegerCallback?
) : RecyclerView.Adapter<SentenceAnalyticAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sentence_analytic, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Returns without binding when position is past the end of items.
        if (position >= items.size) return
        items[position].let { item ->
            holder.wordTv.text = item.word
            item.mean.let {
                if (it == null) {
                    holder.meanTv.text = "..."
                } else {
                    // Only text containing the "[{" marker is treated as a JSON array of meaning
                    // objects, so plain strings skip parsing entirely.
                    if (it.contains("[{")) {
                        try {
                            val arrType =
                                object : TypeToken<List<MeanJsonObject>>() {}.type
                            val arr =
                                Gson().fromJson<List<MeanJsonObject>>(it, arrType)
                            val mean = StringBuilder()
                            // A JSON null or an empty array yields nothing to list, so the raw
                            // stored text is shown instead.
                            if (arr.isNullOrEmpty()) {
                                holder.meanTv.text = it
                            } else {
                                // show at most three non-empty meanings
                                var index = 0
                                for (element in arr) {
                                    if (element.mean == null || element.mean?.isEmpty() == true) continue
                                    // Upper-cases the first character and keeps the rest, e.g. "to
                                    // eat" becomes "To eat"; the empty check above keeps
                                    // substring(0, 1) in range.
                                    val m = "${element.mean!!.substring(
                                        0,
                                        1
                                    ).toUpperCase()}${element.mean!!.substring(1)}"
                                    mean.append("• $m").append("\n")
                                    // index counts appended meanings: after two appends it has
                                    // reached 2, so the third append triggers the break; every
                                    // line keeps its trailing newline, including the last one.
                                    if (index >= 2) break
                                    index++
                                }
                                holder.meanTv.text = mean.toString()
                            }
                        } catch (e: JsonSyntaxException) {
                            // Malformed JSON falls back to showing the stored string unchanged.
                            e.printStackTrace()
                            holder.meanTv.text = it
                        }

                    } else {
                        holder.meanTv.text = it
                    }
                }
            }
            if (item.phonetic.isNullOrBlank()) {
                holder.phoneticTv.visibility = View.GONE
            } else {
                holder.phoneticTv.visibility = View.VISIBLE
                // Square brackets are stripped from the stored reading and the result is wrapped
                // in Japanese corner brackets, e.g. "[たべる]" becomes "「たべる」".
                holder.phoneticTv.text =
                    "「${item.phonetic!!.replace("[", "").replace("]", "")}」"
            }
            // Only the last row hides its divider; the else branch restores it because holders are
            // recycled between positions.
            if (position == items.size - 1) {
                holder.border.visibility = View.GONE
            } else {
                holder.border.visibility = View.VISIBLE
            }
            holder.itemView.setOnClickListener {
                // position is captured at bind time, so it is the index the row had when it was
                // last bound.
                itemClickListener?.execute(position)
            }
            holder.btnRight.setOnClickListener {
                // Speaks the word, falling back to the phonetic; when both are null the click does
                // nothing.
                speakCallback?.execute(item.word ?: item.phonetic ?: return@setOnClickListener)
            }
        }
    }

    /**
     * Rebuilt on every access in the same order as items, so an index from the click callback
     * selects that row's text; an entry is null where a row has neither word nor phonetic.
     */
    val listStringWord: ArrayList<String?> get() {
        val list = arrayListOf<String?>()
        for (item in items) {
            list.add(item.word ?: item.phonetic)
        }
        return list
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once when the holder is created, so binding only sets values.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wordTv: TextView = itemView.findViewById(R.id.word_tv)
        val meanTv: TextView = itemView.findViewById(R.id.mean_tv)
        val phoneticTv: TextView = itemView.findViewById(R.id.phonetic_tv)
        val btnRight: ImageButton = itemView.findViewById(R.id.btn_right)
        val border: View = itemView.findViewById(R.id.border)
    }
}
