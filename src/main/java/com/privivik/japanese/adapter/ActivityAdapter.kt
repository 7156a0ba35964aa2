/*
 * Shows activity reports in a RecyclerView, one row per report with its word, meaning and creation
 * time, and hands each tap back to the host as the row's position through an IntegerCallback.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.account.ActivityJSONObject

/**
 * The context is kept only to format the time label from string resources; the item count and each
 * bind read whatever list items currently holds.
 */
class ActivityAdapter(private val context: Context, items: List<ActivityJSONObject.Report>,
                      private val itemClickListener: IntegerCallback): RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {
    // Pages are appended to this list and it is emptied on reload, so it holds a copy of the list
    // it is given.
    var items: MutableList<ActivityJSONObject.Report> = items.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_activity, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A null word, meaning or time shows as empty text, so a report with missing fields still
     * binds; the meaning always gets the separator, giving rows like word : meaning.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(position<items.size) {
            items[position].also { item ->
                holder.textWord.text = item.word ?: ""
                holder.textContent.text = " : " + (item.mean ?: "")
                holder.textTime.text =
                    context.resources.getString(R.string.comment_at, item.createdAt ?: "")
                // The listener captures the position at bind time, so the callback gets the index
                // into items that was valid when the row was last bound.
                holder.itemView.setOnClickListener {
                    itemClickListener.execute(position)
                }
            }
        }
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textWord: TextView = itemView.findViewById(R.id.text_word)
        val textContent: TextView = itemView.findViewById(R.id.text_content)
        val textTime: TextView = itemView.findViewById(R.id.text_time)
    }

}
