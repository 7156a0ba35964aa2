/*
 * Shows a list of Data entries in a RecyclerView, one item_translate row each, with like and
 * dislike counts, a user name and like and dislike buttons tinted by the entry's status. The
 * adapter owns the items list, which the public methods replace, clear, prepend to, patch in place
 * or trim, each followed by a RecyclerView notify call so the rows redraw. An entry whose uuid
 * equals deviceId gets its own name color and is the one removeMyDataTranslate drops. Colors
 * follow isNight, and row clicks go to itemTranslateCallback with the entry and its bound
 * position.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.ItemTranslateCallback
import com.privivik.japanese.model.news.NewsTranslatesJSONObject.Data

class TranslateAdapter(
    private val context: Context,
    private val isNight: Boolean,
    private val deviceId: String,
    private val itemTranslateCallback: ItemTranslateCallback
) :
    RecyclerView.Adapter<TranslateAdapter.ViewHolder>() {

    /**
     * Backing list for every row; getItemCount reads its size, and setNewData can swap in the
     * caller's own list object.
     */
    private var items: MutableList<Data> = arrayListOf()

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_translate, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position past the end is not bound, so that holder keeps whatever it showed before.
        if (position < items.size) {
            val item = items[position]

            holder.numberLikeTv.text = item.newsLike.toString()
            holder.numberDislikeTv.text = item.newsDislike.toString()
            holder.userNameTV.text = item.username

            // Both branches set a color because recycled holders keep the last color set; rows
            // from this device use colorAccentPress at night and colorPrimaryDark by day.
            if (item.uuid == deviceId) {
                holder.userNameTV.setTextColor(
                    if (isNight)
                        ContextCompat.getColor(context, R.color.colorAccentPress) else
                        ContextCompat.getColor(context, R.color.colorPrimaryDark)
                )
            } else {
                holder.userNameTV.setTextColor(
                    if (isNight)
                        ContextCompat.getColor(context, android.R.color.white) else
                        ContextCompat.getColor(context, R.color.secondaryText)
                )
            }
            // Resetting both buttons to gray first clears a blue or red tint left by a recycled
            // row; a null or unmatched status leaves both gray.
            holder.dislikeBtn.setColorFilter(ContextCompat.getColor(context, R.color.gray_dark))
            holder.likeBtn.setColorFilter(ContextCompat.getColor(context, R.color.gray_dark))
            // 1 highlights the like button, 2 the dislike button
            if (item.status != null) {
                when (item.status) {
                    1 -> {
                        holder.likeBtn.setColorFilter(Color.BLUE)
                    }
                    2 -> {
                        holder.dislikeBtn.setColorFilter(Color.RED)
                    }
                }
            }
            // The listener passes the position from bind time, e.g. 3 for the fourth row, together
            // with that entry.
            holder.itemView.setOnClickListener { itemTranslateCallback.itemClick(item, position) }
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var userIV: ImageView = itemView.findViewById(R.id.user_IV)
        internal var border: View = itemView.findViewById(R.id.border_item_translate)
        internal var userNameTV: TextView = itemView.findViewById(R.id.tv_user_name)
        internal var dislikeBtn: ImageButton = itemView.findViewById(R.id.btn_dislike)
        internal var likeBtn: ImageButton = itemView.findViewById(R.id.btn_like)
        internal var numberLikeTv: TextView = itemView.findViewById(R.id.txt_count_like)
        internal var numberDislikeTv: TextView = itemView.findViewById(R.id.txt_count_dislike)

        init {
            setupTheme()
        }

        /**
         * These colors depend only on isNight, so they are set once in init instead of on every
         * bind.
         */
        private fun setupTheme() {
            numberLikeTv.setTextColor(if (isNight) ContextCompat.getColor(context,android.R.color.white) else ContextCompat.getColor(context,R.color.secondaryText))
            numberDislikeTv.setTextColor(if (isNight) ContextCompat.getColor(context,android.R.color.white) else ContextCompat.getColor(context,R.color.secondaryText))
            border.setBackgroundResource(
                if (!isNight) R.color.color_background else android.R.color.white
            )
        }
    }

    /**
     * Clearing first means a null or empty list leaves the adapter empty; otherwise the entries
     * are added and everything redraws.
     */
    fun setNewsData(listTranslate: List<Data>?) {
        resetItems()
        if (listTranslate.isNullOrEmpty()) return
        items.addAll(listTranslate)
        notifyDataSetChanged()
    }

    // Returns a copy of at most the first 10 items
    fun getItems(): ArrayList<Data> {
        val result: ArrayList<Data> = ArrayList()
        val sizeDefault = items.size
        if (sizeDefault > 0) {
            // E.g. 25 items give entries 0 to 9, 4 items give all 4, and no items give an empty
            // list.
            val size = if (sizeDefault > 10) 10 else sizeDefault
            result.addAll(items.subList(0, size))
        }
        return result
    }

    private fun resetItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun replaceItem(position: Int, data: Data) {
        // Negative or too-large positions are ignored; otherwise only that one row is redrawn.
        if (position < 0 || position >= items.size) return
        items[position] = data
        notifyItemChanged(position)
    }

    /**
     * Removes only the first entry whose uuid matches deviceId; the break ends the loop right
     * after removal, before the shortened list is indexed again.
     */
    fun removeMyDataTranslate() {
        val size = items.size
        for (i in 0 until size) {
            if (items[i].uuid == deviceId) {
                items.remove(items[i])
                notifyItemRemoved(i)
                break
            }
        }
    }

    /**
     * Inserting at index 0 shifts every other entry down one, so the whole list is redrawn.
     */
    fun addItemHead(data: Data) {
        items.add(0, data)
        notifyDataSetChanged()
    }

    /**
     * Null clears the list; otherwise the given list becomes items itself, so later edits by the
     * caller show after the next notify.
     */
    fun setNewData(datas: MutableList<Data>?) {
        if (datas == null) {
            items.clear()
        } else {
            items = datas
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike replaceItem, this checks only the upper bound and redraws the whole list.
     */
    fun setData(data: Data, position: Int) {
        if (position < items.size) {
            items[position] = data
            notifyDataSetChanged()
        }
    }
}
