/*
 * Lists Word entries as rows showing the word, its reading and its first meaning, and reports taps
 * by position through itemClick. getItemCount and binding both read the mutable items copy, so
 * changes to it appear after the caller notifies the adapter. listStringWord returns the words in
 * row order for callers that map a tapped position to its text.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.capitalizeFirstText
import org.json.JSONArray
import org.json.JSONException

class SpecializedWordAdapter(
    items: List<Word>,
    private val itemClick: IntegerCallback
) : RecyclerView.Adapter<SpecializedWordAdapter.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    var items: MutableList<Word> = items.toMutableList()
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_word: TextView
        var tv_phonetic: TextView
        var tv_mean: TextView

        init {
            tv_word = view.findViewById(R.id.tv_word)
            tv_phonetic = view.findViewById(R.id.tv_phonetic)
            tv_mean = view.findViewById(R.id.tv_mean)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        if (item.word != null) {
            holder.tv_word.text = item.word
            if (item.phonetic.isNullOrBlank()) {
                holder.tv_phonetic.text = ""
            } else {
                // Strips leading and trailing spaces and control characters, then joins the
                // remaining space-separated readings with commas, e.g. " たべる くう" becomes "たべる,
                // くう".
                val phonetic = item.phonetic!!.trim { it <= ' ' }.replace(" ", ", ")
                holder.tv_phonetic.text = " 「$phonetic」"
            }
        } else if (item.phonetic != null) {
            // Without a word, the reading takes the word slot and the reading slot is cleared.
            holder.tv_word.text = item.phonetic
            holder.tv_phonetic.text = ""
        }
        if (item.mean != null) {
            var mean = ""
            try {
                // The meaning is read as a JSON array and only the first object's "mean" is shown;
                // an empty array or invalid JSON throws JSONException, which leaves mean as an
                // empty string.
                val jsonArray = JSONArray(item.mean)
                val obj = jsonArray.getJSONObject(0)
                if (obj.has("mean")) {
                    mean = obj.getString("mean")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            holder.tv_mean.text = capitalizeFirstText(mean)
        } else {
            holder.tv_mean.text = ""
        }
        holder.view.setOnClickListener {
            // position is the index captured when this row was bound.
            itemClick.execute(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_specialzed_word, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    val listStringWord: ArrayList<String> get() {
        val listWord = arrayListOf<String>()
        items.forEach {
            // A missing word is stored as an empty string, which keeps the list the same length
            // and order as items.
            listWord.add(it.word ?: "")
        }
        return listWord
    }
}
