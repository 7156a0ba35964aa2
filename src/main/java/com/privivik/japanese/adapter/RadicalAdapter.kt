/*
 * Shows radicals as large bold text cells in a RecyclerView, colouring those found in
 * kanjiSelected red and the rest in the primary text colour. A click passes the radical and its
 * position to the optional RadicalCallback. setKanjiSelected replaces the selection and rebinds
 * every row so the colours update.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.RadicalCallback
import com.privivik.japanese.model.data.Radical

class RadicalAdapter(private val context: Context,
                     private val items: List<Radical>,
                     @set:JvmName("assignKanjiSelected") var kanjiSelected: List<String>?,
                     private val itemClickListener: RadicalCallback?) :
    RecyclerView.Adapter<RadicalAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_string, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Width is reset to wrap content on every bind, so each cell sizes to its text whatever
        // the inflated layout specified.
        holder.itemView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        if (position < items.size) {
            holder.tv.text = items[position].radical
            if (kanjiSelected != null) {
                // A radical counts as selected only on exact string equality with an entry; a null
                // list colours every cell as unselected.
                if (kanjiSelected?.contains(items[position].radical) == true) {
                    holder.tv.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
                } else {
                    holder.tv.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
                }
            } else {
                holder.tv.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
            }
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(items[position], position)
            }
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(R.id.tv)

        /**
         * Size 24 and bold are applied once per holder, since they do not vary between binds.
         */
        init {
            tv.textSize = 24f
            tv.setTypeface(tv.typeface, Typeface.BOLD)
        }
    }

    fun setKanjiSelected(kanjiSelected: List<String>?) {
        this.kanjiSelected = kanjiSelected
        // Full refresh, because any row's colour may change with the new selection.
        notifyDataSetChanged()
    }
}
