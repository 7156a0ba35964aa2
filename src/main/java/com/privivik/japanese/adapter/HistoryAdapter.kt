/*
 * Lists search-history entries, each with its word, a formatted date and a round letter icon, and
 * lets the user tap a row to search again or, in delete mode, remove it. The items list and the
 * isShowDelete flag are the shared state: onBindViewHolder reads both, while addData, clearData,
 * deleteHistory and toggleStateDelete change them and then notify the RecyclerView. A delete tap
 * only reports its position through deleteCallback, and deleteHistory removes a row by position
 * and returns its id.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.privivik.japanese.R
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.History

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private var items: MutableList<History>,
    private var isShowDelete: Boolean,
    private val itemClickListener: HistoryCallback,
    private val deleteCallback: IntegerCallback
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows past the end of items are left unbound.
        if (position < items.size) {
            val item = items[position]
            holder.wordTv!!.text = item.word ?: ""
            // The delete button shows on every row or on none, following the shared flag.
            if (isShowDelete) {
                holder.deleteBtn!!.visibility = View.VISIBLE
            } else {
                holder.deleteBtn!!.visibility = View.GONE
            }
            holder.deleteBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    deleteCallback.execute(position)
                }
            })
            // date holds epoch milliseconds. A null date clears the text so that a recycled row
            // does not keep an old date.
            if (item.date != null) item.date?.let {
                holder.dateTv!!.text = millisecondsToString(it.toLong())
            }
            else holder.dateTv!!.text = ""
            // A new random Material colour is picked on each bind, so an icon's colour can change
            // when its row is rebound.
            val generator = ColorGenerator.MATERIAL
            val randomColor = generator.randomColor
            if (!item.type.isNullOrEmpty()) {
                val drawable = TextDrawable.builder().buildRound(
                    item.type?.get(0)?.toString(),
                    randomColor
                )
                holder.iconImg!!.setImageDrawable(drawable)
            }
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Nothing happens for a null word, and a null type is sent as "word".
                    item.word?.also {
                        itemClickListener.onSearch(it, item.type ?: "word")
                    }
                }
            })
        }
    }

    fun toggleStateDelete() {
        isShowDelete = !isShowDelete
        // Every visible row's delete button changes, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    fun isShowButtonDelete(): Boolean {
        return isShowDelete
    }

    fun addData(datas: List<History>) {
        val lastIndex = items.size
        items.addAll(datas)
        // New rows start at the old size: with 3 items and 2 added, rows 3 and 4 are reported as
        // inserted.
        notifyItemRangeInserted(lastIndex, datas.size)
    }

    fun clearData() {
        items.clear()
        // Emptying the list also switches delete mode off.
        isShowDelete = false
        notifyDataSetChanged()
    }

    fun millisecondsToString(time: Long): String {
        val date = Date(time)
        // The pattern gives the abbreviated weekday, the day of the month, the abbreviated month
        // and a four-digit year, with names in the device's default locale.
        val dateFormat: DateFormat = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        return dateFormat.format(date)
    }

    fun deleteHistory(position: Int): Int? {
        // An out-of-range position changes nothing and returns null. Otherwise the removed entry's
        // id is returned.
        if (position < items.size) {
            val id = items[position].id
            items.removeAt(position)
            notifyDataSetChanged()
            // Removing the last row also leaves delete mode.
            if (items.size == 0) isShowDelete = false
            return id
        } else return null
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var wordTv: TextView?
        var dateTv: TextView?
        var iconImg: ImageView?
        var deleteBtn: ImageButton?

        init {
            deleteBtn = itemView.findViewById(R.id.remove_ib)
            wordTv = itemView.findViewById(R.id.item_word_tv)
            dateTv = itemView.findViewById(R.id.date_tv)
            iconImg = itemView.findViewById(R.id.icon_img)
        }
    }
}
