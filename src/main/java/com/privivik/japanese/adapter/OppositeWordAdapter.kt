/*
 * Binds Word entries into rows showing the word, its phonetic in corner brackets, a meaning line
 * and a list of opposite words. A meaning that looks like a JSON array is parsed with Gson into
 * MeanJsonObject entries and joined; otherwise the raw text is shown. Each matched run in the
 * opposite list becomes a clickable span that passes that word to the StringCallback. Taps on the
 * row, word, meaning or phonetic pass the entry's own word instead. setNewData swaps the list and
 * rebinds all rows.
 */
package com.privivik.japanese.adapter

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.MeanJsonObject

import java.util.regex.Pattern

class OppositeWordAdapter(private var items: List<Word>, private val wordCallback: StringCallback) : RecyclerView.Adapter<OppositeWordAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OppositeWordAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_oppsite_word, parent, false)
        return OppositeWordAdapter.ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: OppositeWordAdapter.ViewHolder, position: Int) {
        if (position < items.size) {
            val item = items[position]
            holder.wordTv.text = item.word
            // Square brackets are stripped, so "[かわ]" shows as 「 かわ」.
            holder.phoneticTv.text = if (item.phonetic.isNullOrBlank()) "" else "「 ${item.phonetic!!.replace("[", "").replace("]", "")}」"
            // Only text containing "[{" is treated as JSON. A syntax error, or a result that is
            // null or empty, falls back to the raw string.
            if (item.mean != null && item.mean!!.contains("[{")) {
                try {
                    val gson = Gson()
                    val listType = object : TypeToken<List<MeanJsonObject>?>() {

                    }.type
                    val mean: List<MeanJsonObject>? = gson.fromJson(item.mean, listType)
                    val builder = StringBuilder()
                    if (mean.isNullOrEmpty()) {
                        holder.meanTv.text = item.mean
                    } else {
                        // Each non-empty meaning is prefixed with ", " and has its first character
                        // upper-cased in the default locale. replaceFirst then removes only the
                        // first comma, so "hot" and "warm" become " Hot, Warm", keeping the
                        // leading space.
                        mean.forEach {
                            if (!it.mean.isNullOrEmpty()) {
                                val shortMeaning = "${it.mean!!.substring(0, 1).toUpperCase()}${it.mean!!.substring(1)}"
                                builder.append(", $shortMeaning")
                            }
                        }
                        holder.meanTv.text = builder.toString().replaceFirst(",", "")
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    holder.meanTv.text = item.mean
                }
            } else {
                holder.meanTv.text = item.mean ?: ""
            }
            // oppositeWord must be non-null here. Quotes and brackets are removed from the stored
            // text, so ["cold","cool"] becomes cold,cool.
            var text = item.oppositeWord!!.replace("\"", "").replace("[", "").replace("]", "")
            val spannableString = SpannableString(text)

            /* Create a ClickableSpan class to handle clicks */
            val p: Pattern = Pattern.compile("\\w+")
            val m = p.matcher(text)
            while (m!!.find()) {
                val w = m.group(0)
                var cs: ClickableSpan? = null

                // Each span keeps its own matched word w, so a tap reports the word under the
                // finger.
                cs = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (w != null && w != "")
                            wordCallback.execute(w)
                    }
                }

                spannableString.setSpan(cs, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            holder.oppositeTv.text = spannableString
            // LinkMovementMethod is needed for the ClickableSpans to receive touch events.
            holder.oppositeTv.movementMethod = LinkMovementMethod.getInstance()

            holder.ll_word.setOnClickListener {
                wordCallback.execute(item.word ?: "")
            }
            holder.wordTv.setOnClickListener {
                wordCallback.execute(item.word ?: "")
            }
            holder.meanTv.setOnClickListener {
                wordCallback.execute(item.word ?: "")
            }
            holder.phoneticTv.setOnClickListener {
                wordCallback.execute(item.word ?: "")
            }
        }
    }

    /**
     * A null list is ignored, and the current rows stay as they are.
     */
    fun setNewData(items: List<Word>?) {
        if (items != null) {
            this.items = items
            notifyDataSetChanged()
        }
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var wordTv = view.findViewById<TextView>(R.id.word_tv)
        var phoneticTv = view.findViewById<TextView>(R.id.phonetic_tv)
        var meanTv = view.findViewById<TextView>(R.id.mean_tv)
        var oppositeTv = view.findViewById<TextView>(R.id.opposite_word_tv)
        var ll_word = view.findViewById<LinearLayout>(R.id.ll_word)
    }
}
