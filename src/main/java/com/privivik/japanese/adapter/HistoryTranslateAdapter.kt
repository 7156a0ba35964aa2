/*
 * Shows a list of Suggestion words as plain text rows and passes a tapped row's word to a
 * StringCallback, using an empty string for a null word.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.data.Suggestion

class HistoryTranslateAdapter(
    var items: List<Suggestion>,
    val itemClick: StringCallback
) :
    RecyclerView.Adapter<HistoryTranslateAdapter.ViewHolder>() {
    @JvmName("callSetItems") fun setItems(items: List<Suggestion>) { this.items = items }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_history_translate, parent,false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the end of items leave the row unbound.
        if (position < items.size) {
            val item = items[position]
            holder.textHitory.text = item.word ?: ""
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    itemClick.execute(item.word ?: "")
                }
            })
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textHitory: TextView = itemView.findViewById(R.id.textHistory)
    }

}
