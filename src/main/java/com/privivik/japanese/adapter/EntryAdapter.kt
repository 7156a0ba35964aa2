/*
 * Shows a list of Entry rows, each with a swipe menu holding delete and delete-all buttons, and
 * reports taps and deletions to the screen through callbacks that receive the row's position. Each
 * bind also queues the holder with its entry on mHandlerThreadPhonetic. getListQuery builds a list
 * of up to 50 words around a chosen row and records in currentPos where that row's word sits in
 * the result, so the caller can use the list and the index together.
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
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.myword.HandlerThreadPhonetic

class EntryAdapter(
    items: List<Entry>,
    private val itemClickCallback: IntegerCallback,
    private val deleteClickCallback: IntegerCallback,
    private val deleteAllClickCallback: VoidCallback,
    private val mHandlerThreadPhonetic: HandlerThreadPhonetic<EntryAdapter.ViewHolder>
) : RecyclerView.Adapter<EntryAdapter.ViewHolder>() {
    // The screen removes rows from this list: it is the screen's own list when that one is mutable, so both lose them.
    var items: MutableList<Entry> = items as? MutableList<Entry> ?: items.toMutableList()
    /**
     * JvmName gives Java callers these names so the functions do not clash with the accessors
     * generated for items; setItems wraps the list the same way the constructor does and does not
     * notify the adapter.
     */
    @JvmName("callItems") fun getItems() = items
    @JvmName("callSetItems") fun setItems(items: List<Entry>) { this.items = items as? MutableList<Entry> ?: items.toMutableList() }
    /**
     * Set by getListQuery to the index of the chosen word inside the list it returns.
     */
    var currentPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_entry,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            val entry: Entry = items[position]
            // For "javi" entries the first letter of the word is capitalized; other types show the
            // word as stored, or an empty string when it is null.
            if (entry.type == "javi") {
                holder.tv_title!!.text = entry.word.capitalizeFirstText()
            } else {
                holder.tv_title!!.text = entry.word ?: ""
            }

            // The phonetic, meaning and date views are not filled in here; the holder and entry
            // are handed to mHandlerThreadPhonetic instead.
            mHandlerThreadPhonetic.queueThumbnail(holder, entry)

            // Each button passes the position captured at bind time to its callback, then calls
            // resetStatus on the swipe layout.
            holder.deleteBtn!!.setOnClickListener {
                deleteClickCallback.execute(position)
                holder.es!!.resetStatus()
            }
            holder.deleteAllBtn!!.setOnClickListener {
                deleteAllClickCallback.execute()
                holder.es!!.resetStatus()
            }
            holder.content!!.setOnClickListener {
                itemClickCallback.execute(position)
                holder.es!!.resetStatus()
            }
        }
    }

    // Returns at most 50 words, centred on position when the list is long
    fun getListQuery(position: Int): ArrayList<String> {
        val initialList = arrayListOf<String>()
        // Only positions of 50 and beyond in a list longer than 50 take the windowed branch;
        // otherwise the first 50 words are returned and the position itself is used as the index.
        if (items.size > 50 && position >= 0 && position >= 50 && position < items.size) {
            var first = position - 1
            var last = position + 1
            initialList.add(items[position].word ?: "")
            var count = 0
            // Words are added alternately before and after the chosen one until 50 are collected,
            // with only earlier words added once the list's end is reached. With 200 items and
            // position 100, the result holds 25 words before, the chosen word and 24 after, and
            // currentPos is 25.
            for (i in 1 until 50) {
                if (initialList.size < 50) {
                    if (first >= 0) {
                        initialList.add(0, items[first].word ?: "")
                        first--
                        count++
                    }
                    if (initialList.size == 50) break
                    if (last < items.size) {
                        initialList.add(items[last].word ?: "")
                        last++
                    }
                } else break
            }
            currentPos = count
            return initialList
        } else {
            for (i in items) {
                initialList.add(i.word ?: "")
                if (initialList.size == 50) break
            }
            currentPos = position
            return initialList
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_date: TextView? = itemView.findViewById(R.id.tvDate)
        var tv_title: TextView? = itemView.findViewById(R.id.tvTitle)
        var tv_phonetic: TextView? = itemView.findViewById(R.id.tvPhonetic)
        var tv_mean: TextView? = itemView.findViewById(R.id.tvMean)
        var es: EasySwipeMenuLayout? = itemView.findViewById(R.id.es)
        var content: RelativeLayout? = itemView.findViewById(R.id.content)
        var deleteBtn: AppCompatButton? = itemView.findViewById(R.id.btn_delete)
        var deleteAllBtn: AppCompatButton? = itemView.findViewById(R.id.btnDeleteAll)
    }

}
