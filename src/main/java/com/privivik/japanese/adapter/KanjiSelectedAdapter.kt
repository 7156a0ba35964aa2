/*
 * Shows the chosen radicals as a row of bordered, red-text cells and passes a tapped radical and
 * its position to an optional RadicalCallback. addData appends a radical only when no entry has
 * the same radical text, so the list holds no duplicates by text. removeItem drops an entry either
 * at a given position or, when the position is -1, by matching its text. Every change refreshes
 * the whole list with notifyDataSetChanged.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.RadicalCallback
import com.privivik.japanese.model.data.Radical

class KanjiSelectedAdapter(
    private val context: Context,
    private val items: MutableList<Radical>,
    private val itemClickListener: RadicalCallback?
) : RecyclerView.Adapter<KanjiSelectedAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_string, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binds nothing for a position outside the list, leaving the recycled cell as it was.
        if (position < items.size) {
            val radical = items[position]
            holder.tv.text = radical.radical
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(radical, position)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    fun addData(item: Radical) {
        // Duplicates are found by radical text alone, so adding an already present radical does
        // nothing and sends no refresh.
        for (i in items) {
            if (i.radical == item.radical) return
        }
        items.add(items.size, item)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int, radical: String) {
        // -1 means the caller does not know the position. Only the first entry with equal text is
        // removed, and with no match the list and the view stay unchanged.
        if (position == -1) {
            val size = items.size
            for (i in 0 until size) {
                if (radical == items[i].radical) {
                    items.removeAt(i)
                    notifyDataSetChanged()
                    return
                }
            }
        } else {
            // The text argument is ignored on this path; the entry at the given position is
            // removed whatever it holds.
            items.removeAt(position)
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(R.id.tv)

        init {
            // The cast holds because onCreateViewHolder inflates with the RecyclerView as parent.
            // Each cell is sized to its text with an 8-pixel right margin, since setMargins takes
            // raw pixels, not dp.
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.setMargins(0, 0, 2 * 4, 0)
            itemView.layoutParams = layoutParams
            itemView.background = ContextCompat.getDrawable(context, R.drawable.border_square)
            tv.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
        }
    }
}
