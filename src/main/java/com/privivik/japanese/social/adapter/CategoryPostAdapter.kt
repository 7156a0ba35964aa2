/*
 * Shows category names as a selectable list in which the row whose id equals currentId has the
 * primary colour background and white text, and every other row has a white background and dark
 * gray text. Tapping a row passes the category and its position to the CategoryCallback, then
 * makes that category current and rebinds all rows so only it is highlighted. currentId is the
 * only state that changes; the adapter never changes the item list itself.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.social.i.CategoryCallback
import com.privivik.japanese.social.model.CategoryJsonObject

class CategoryPostAdapter(
    private val context: Context,
    private var currentId: Int,
    private val items: List<CategoryJsonObject>,
    private val itemClick: CategoryCallback
) : RecyclerView.Adapter<CategoryPostAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_category_post,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            // Both branches set both colours, since recycled holders keep the colours of the row
            // they showed before; a category with a null id never equals currentId and is drawn
            // unselected.
            if (currentId != items[position].id) {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.white
                    )
                )
                holder.categoryTv.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.gray_dark
                    )
                )
            } else {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
                holder.categoryTv.setTextColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.white
                    )
                )
            }
            holder.categoryTv.text = items[position].name
            holder.itemView.setOnClickListener {
                itemClick.execute(items[position], position)
                // The callback runs before currentId changes, and the tapped category's id must
                // not be null here or the !! throws.
                currentId = items[position].id!!
                // A full refresh is needed because the previously highlighted row, wherever it is,
                // must also be redrawn as unselected.
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var categoryTv: TextView = itemView.findViewById(R.id.text_category)
    }
}
