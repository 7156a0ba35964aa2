/*
 * Shows a list of strings in a RecyclerView, one TextView per row, and passes the tapped string to
 * the StringCallback. The rows read from items. setNewData either refills that list or adopts the
 * given one, then redraws every row.
 */
package com.privivik.japanese.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.StringCallback

class WordPaintSuggestAdapter(
        private var items: MutableList<String>?,
        private val itemClick: StringCallback?) :
        RecyclerView.Adapter<WordPaintSuggestAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var wordTv: TextView = itemView.findViewById(R.id.word_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_word_result_search_by_paint, parent, false)
        return ViewHolder(view)
    }

    /**
     * The click listener keeps the bound position and checks it against the current size again
     * when tapped, since setNewData may shrink the list after binding. For example, if a row is
     * bound at 4 and the list is refilled to 3 entries, tapping it does nothing.
     */
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (position < items!!.size) {
            holder.wordTv.text = items!![position]
            holder.itemView.setOnClickListener {
                itemClick?.let { listener ->
                    if (position < items!!.size) {
                        listener.execute(items!![position])
                    }
                }
            }
        }
    }

    /**
     * If a list is already held, it is cleared and refilled, so the adapter keeps its own list
     * object. The datas list is taken directly only when items is null.
     */
    fun setNewData(datas: MutableList<String>) {
        if (items != null) {
            items!!.clear()
            items!!.addAll(datas)
        } else {
            items = datas
        }
        notifyDataSetChanged()
    }

    /**
     * Returns null when no list is set or when the index is at or past the end.
     */
    fun getItem(position: Int): String? {
        return if (items != null && position < items!!.size) {
            items!![position]
        } else null
    }

    override fun getItemCount(): Int {
        return items!!.size
    }
}
