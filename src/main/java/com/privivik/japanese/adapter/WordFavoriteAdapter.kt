/*
 * Shows a private copy of favorite words in swipe-menu rows, each with the word, its phonetic in
 * corner brackets and a meaning read from JSON. The swipe delete button reports one entry through
 * deleteCallback and then drops it from the local copy; delete-all only reports, leaving the list
 * unchanged. Tapping a row's content passes its position to itemClickCallback. getListQuery builds
 * a list of up to 50 words around a position and stores that word's index in currentPos, which
 * callers read after the call.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.RemoveFavoriteCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.capitalizeFirstText

import org.json.JSONArray
import org.json.JSONException

class WordFavoriteAdapter(
    items: List<Word>,
    private val deleteCallback: RemoveFavoriteCallback,
    private val itemClickCallback: IntegerCallback
) : RecyclerView.Adapter<WordFavoriteAdapter.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    private var items: MutableList<Word> = items.toMutableList()

    /**
     * Written only by getListQuery, so it holds its initial value until that method has run.
     */
    var currentPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_word_favorite, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            val word = items[position]
            // Cleared first because holders are reused; when word is null the phonetic goes into
            // the word line instead and this line stays empty.
            holder.tv_phonetic!!.text = ""
            if (word.word != null) {
                holder.tv_word!!.text = word.word
                if (word.phonetic != null) {
                    holder.tv_phonetic!!.text = "「" + word.phonetic + "」"
                }
            } else {
                if (word.phonetic != null) {
                    holder.tv_word!!.text = word.phonetic
                }
            }

            holder.tv_mean!!.text = ""
            if (word.mean != null) {
                try {
                    // mean is expected to be a JSON array whose first object has a mean field,
                    // e.g. [{"mean":"cat"}] shows cat passed through capitalizeFirstText; text
                    // that is not such an array, including an empty array, falls back to the raw
                    // string.
                    val meanObj = JSONArray(word.mean)
                    val obj = meanObj.getJSONObject(0)
                    if (obj.has("mean")) {
                        val mean = obj.getString("mean")
                        holder.tv_mean!!.text = capitalizeFirstText(mean)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    holder.tv_mean!!.text = word.mean
                }
            }

            // position is captured at bind time and sent to the callback before the local removal;
            // notifyDataSetChanged then rebinds every row so the captured positions match the
            // shortened list.
            holder.deleteBtn!!.setOnClickListener {
                deleteCallback.onRemove(
                    word.id,
                    word.word ?: word.phonetic ?: "",
                    if (word.isJaVi) "javi" else "vija",
                    position
                )
                holder.es!!.resetStatus()
                items.removeAt(position)
                notifyDataSetChanged()
            }

            holder.deleteAllBtn!!.setOnClickListener {
                deleteCallback.onRemoveAll("javi, vija")
                holder.es!!.resetStatus()
            }
            holder.content!!.setOnClickListener {
                itemClickCallback.execute(position)
                holder.es!!.resetStatus()
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tv_word: TextView? = itemView.findViewById(R.id.word_tv)
        var tv_mean: TextView? = itemView.findViewById(R.id.mean_tv)
        var tv_phonetic: TextView? = itemView.findViewById(R.id.phonetic_tv)
        var content: RelativeLayout? = itemView.findViewById(R.id.content)
        var es: EasySwipeMenuLayout? = itemView.findViewById(R.id.es)
        var deleteAllBtn: AppCompatButton? = itemView.findViewById(R.id.btn_delete_all)
        var deleteBtn: AppCompatButton? = itemView.findViewById(R.id.btn_delete)
    }

    // Collects at most 50 words around the given position; currentPos becomes that word's index in the result.
    fun getListQuery(position: Int): ArrayList<String> {
        val listQuery = arrayListOf<String>()
        // Only a list longer than 50 with a non-negative position can take the window path;
        // otherwise the first 50 words, or all of them, are returned and currentPos is simply
        // position.
        return if (items.size > 50 && position >= 0) {
            // Below 50 the first 50 words already hold the target at its own index. From 50 up the
            // target goes in first, then the loop alternately prepends the previous word and
            // appends the next one until there are 50 words; e.g. 200 items and position 100 give
            // items 75 to 124 with currentPos 25.
            if (position >= 50 && position < items.size) {
                var count = 0
                var next = position + 1
                var prev = position - 1
                listQuery.add(items[position].word ?: "")
                for (i in 1 until 50) {
                    if (listQuery.size >= 50) {
                        break
                    }
                    if (prev >= 0) {
                        listQuery.add(0, items[prev].word ?: "")
                        prev--
                        count++
                    }
                    if (listQuery.size == 50) {
                        break
                    }
                    if (next < items.size) {
                        listQuery.add(items[next].word ?: "")
                        next++
                    }
                }
                // count is how many words were prepended, which is the target word's index in
                // listQuery.
                currentPos = count
                listQuery
            } else {
                for (item in items) {
                    listQuery.add(item.word ?: "")
                    if (listQuery.size == 50) {
                        break
                    }
                }
                currentPos = position
                listQuery
            }
        } else {
            for (item in items) {
                listQuery.add(item.word ?: "")
                if (listQuery.size == 50) {
                    break
                }
            }
            currentPos = position
            listQuery
        }
    }
}
