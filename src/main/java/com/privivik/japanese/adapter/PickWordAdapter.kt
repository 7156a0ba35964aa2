/*
 * Shows one button per PracticeItem, with the item's icon at the start edge and its typeName as
 * the label. Tapping either the row or the button sends the item's typeWord, typePickWord and
 * adapter position to itemClickListener. When the listener is null, the taps do nothing.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.ViewId
import com.privivik.japanese.listener.PickWordCallback
import com.privivik.japanese.model.PracticeItem

class PickWordAdapter(private val context: Context, private val items: List<PracticeItem>, private val itemClickListener: PickWordCallback?) :
    RecyclerView.Adapter<PickWordAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var selectBtn: AppCompatButton = itemView.findViewById(ViewId.select_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_pick_word, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            val item = items[position]
            // Only the start drawable is set; the other three sides are cleared with null.
            holder.selectBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(context, item.icon),
                null,
                null,
                null
            )
            holder.selectBtn.text = item.typeName

            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(item.typeWord, item.typePickWord, position)
            }

            // The button needs its own listener as well, since a clickable button handles taps on
            // itself instead of passing them to the row.
            holder.selectBtn.setOnClickListener {
                itemClickListener?.onItemClick(item.typeWord, item.typePickWord, position)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
