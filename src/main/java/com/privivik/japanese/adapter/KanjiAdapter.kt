/*
 * Shows a list of kanji characters in a RecyclerView, one TextView per row, and marks the row at
 * currentPos as selected. A tap always reports the row position through itemClickCallback, and
 * moves the highlight only if currentPos is already a real position. setItems and setCurrentPos do
 * not notify the adapter, so callers must refresh it themselves.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Kanji

class KanjiAdapter(
    var items: List<Kanji>,
    private val isMatchParentWidth: Boolean,
    private val itemClickCallback: IntegerCallback,
    var currentPos: Int = RecyclerView.NO_POSITION
) : RecyclerView.Adapter<KanjiAdapter.ViewHolder>() {
    /**
     * JvmName is needed because the var properties already produce JVM setters with the same
     * signatures.
     */
    @JvmName("callSetItems") fun setItems(items: List<Kanji>) { this.items = items }
    @JvmName("callSetCurrentPos") fun setCurrentPos(currentPos: Int) { this.currentPos = currentPos }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kanji, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            holder.kanjiTv.text = items[position].mKanji.orEmpty()
            holder.itemView.setOnClickListener {
                itemClickCallback.execute(position)
                // With the default NO_POSITION, taps only report the position and no row is ever
                // highlighted.
                if (currentPos != RecyclerView.NO_POSITION) {
                    currentPos = position
                    // A full refresh is needed because both the old and the new selected rows
                    // change.
                    notifyDataSetChanged()
                }
            }
            holder.kanjiTv.isSelected = currentPos == position
        }
    }

    /**
     * Changes only the first kanji whose mId matches and does not notify, since rows do not show
     * favorite state.
     */
    fun setFavorite(favorite: Int, id: Int) {
        for (i in 0 until items.size) {
            if (items[i].mId == id) {
                items[i].mFavorite = favorite
                break
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val kanjiTv: TextView = itemView.findViewById(R.id.kanji_tv)

        init {
            if (isMatchParentWidth) {
                val lp = itemView.layoutParams
                // The safe call leaves the width unchanged when the view has no layout params.
                lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }
}
