/*
 * Lists practice results, one row per Entry, showing its word and a second text chosen by type.
 * Rows where remember equals 1 are marked correct with a check icon and colorCorrect. Any other
 * value gets the grey close icon, with colorIncorrect on both the icon and the word.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.ViewId
import com.privivik.japanese.model.Entry

/**
 * type selects the second text: "on" or "kun" show those readings, and any other string shows the
 * meaning.
 */
class PracticeResultAdapter(private val entries: List<Entry>, val type: String) : RecyclerView.Adapter<PracticeResultAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wordTv: TextView = itemView.findViewById(R.id.wordTv)
        val meanTv: TextView = itemView.findViewById(R.id.meanTv)
        val icon: ImageView = itemView.findViewById(ViewId.icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_practice_result, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < entries.size) {
            val entry = entries[position]
            holder.wordTv.text = entry.word
            when (type) {
                "on" -> holder.meanTv.text = entry.on
                "kun" -> holder.meanTv.text = entry.kun
                else -> holder.meanTv.text = entry.mean
            }
            // The icon, its tint and the word colour all test the same remember == 1 condition, so
            // they always agree; for example, remember 0 and remember 2 both show as incorrect.
            holder.icon.setImageResource(if (entry.remember == 1) R.drawable.ic_check else R.drawable.ic_close_grey)
            holder.icon.setColorFilter(ContextCompat.getColor(holder.itemView.context, if (entry.remember == 1) R.color.colorCorrect else R.color.colorIncorrect))
            holder.wordTv.setTextColor(ContextCompat.getColor(holder.itemView.context, if (entry.remember == 1) R.color.colorCorrect else R.color.colorIncorrect))
        }
    }
}
