/*
 * Shows search suggestions in a RecyclerView, laying out each row by its suggestion type and
 * passing the tapped Suggestion to the callback. Each type branch sets the visibility of the
 * reading and meaning views and the text of those it shows, because a recycled row keeps whatever
 * the previous bind left there. The word text is set on every branch.
 */
package com.privivik.japanese.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.listener.SuggestionCallback
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.capitalizeFirstText

class SuggestionAdapter(items: List<Suggestion>, val itemClick: SuggestionCallback) :
    RecyclerView.Adapter<SuggestionAdapter.ViewHolder>() {
    // The screens refill this list in place, so it holds a copy of the list it is given.
    var items: MutableList<Suggestion> = items.toMutableList()
    /**
     * Named callItems on the JVM because the items property already produces a getItems accessor
     * there. From Kotlin both return the same list.
     */
    @JvmName("callItems") fun getItems() = items
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_suggestion, parent, false)
        )

    override fun getItemCount(): Int = items.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For a position past the end of the list the row is not touched, so it keeps its earlier
        // text and click listener.
        if (position < items.size) {
            val item = items[position]
            when (item.type) {
                Suggestion.TYPE.VIJA, Suggestion.TYPE.JAVI -> {
                    holder.wordTv.text = item.word ?: ""
                    item.phonetic?.let {
                        if (it.isNotEmpty()) {
                            // A reading is shown between corner brackets. A null or empty reading
                            // clears the text but leaves the view visible.
                            holder.phoneticTv.text = "「$it」"
                        } else {
                            holder.phoneticTv.text = ""
                        }
                    } ?: run {
                        holder.phoneticTv.text = ""
                    }
                    holder.phoneticTv.visibility = View.VISIBLE
                    item.mean?.let {
                        if (it.isNotEmpty()) {
                            try {
                                // mean must hold a JSON array of MeanJsonObject, and only the
                                // first element's mean is shown, passed through
                                // capitalizeFirstText. Malformed JSON, null or an empty array each
                                // leave the meaning blank. The JSON is parsed again on every bind.
                                val means: List<MeanJsonObject>? =
                                    Gson().fromJson(item.mean, object : TypeToken<List<MeanJsonObject>>() {}.type)
                                if (means.isNullOrEmpty()) {
                                    holder.meanTv.text = ""
                                } else {
                                    holder.meanTv.text = capitalizeFirstText(means[0].mean)
                                }
                            } catch (e: JsonSyntaxException) {
                                holder.meanTv.text = ""
                                e.printStackTrace()
                            }
                        } else {
                            holder.meanTv.text = ""
                        }
                    } ?: run {
                        holder.meanTv.text = ""
                    }
                    holder.meanTv.visibility = View.VISIBLE
                    holder.leftIcon.setImageResource(R.drawable.ic_search)
                }
                Suggestion.TYPE.KANJI -> {
                    holder.wordTv.text = item.word ?: ""
                    // Four spaces indent the reading, and they remain even when the reading is
                    // null.
                    holder.phoneticTv.text = "    " + (item.phonetic ?: "")
                    holder.phoneticTv.visibility = View.VISIBLE
                    holder.meanTv.visibility = View.GONE
                    holder.leftIcon.setImageResource(R.drawable.ic_search)
                }
                Suggestion.TYPE.GRAMMAR -> {
                    holder.wordTv.text = item.word ?: ""
                    holder.phoneticTv.text = item.phonetic ?: ""
                    holder.phoneticTv.visibility = View.VISIBLE
                    holder.meanTv.visibility = View.VISIBLE
                    // Grammar rows show mean as raw text, with none of the JSON parsing used for
                    // dictionary rows.
                    holder.meanTv.text = item.mean
                    holder.leftIcon.setImageResource(R.drawable.ic_search)
                }
                Suggestion.TYPE.HISTORY -> {
                    holder.wordTv.text = item.word ?: ""
                    holder.phoneticTv.visibility = View.GONE
                    holder.meanTv.visibility = View.GONE
                    holder.leftIcon.setImageResource(R.drawable.ic_history)
                }
            }
            // Set on each bind so that the listener captures this row's current Suggestion rather
            // than one from an earlier bind.
            holder.itemView.setOnClickListener { itemClick.execute(item) }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var wordTv = itemView.findViewById<TextView>(R.id.wordTv)
        var phoneticTv = itemView.findViewById<TextView>(R.id.phoneticTv)
        var meanTv = itemView.findViewById<TextView>(R.id.meanTv)
        var leftIcon = itemView.findViewById<ImageView>(R.id.left_icon)
    }
}
