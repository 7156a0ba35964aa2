/*
 * Shows a list of Comment objects as rows with HTML-rendered content, a relative creation time and
 * the poster's username, and reports a tapped row as that comment's postId through an
 * IntegerCallback. The backing list is shared and changed in place: addData appends and announces
 * only the inserted range, while clear empties it and redraws everything. If the list is null, the
 * adapter shows no rows and both calls do nothing.
 */
package com.privivik.japanese.social.adapter

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.utils.relativeTimeSpanStringUTC

class AnswerAdapter(private val items: MutableList<Comment>?, private val itemClick: IntegerCallback) : RecyclerView.Adapter<AnswerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < itemCount) {
            items!![position].let { item ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.contentTv.text = Html.fromHtml(item.content, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.contentTv.text = Html.fromHtml(item.content)
                }
                holder.timeTv.text = relativeTimeSpanStringUTC(item.createdAt, "yyyy-MM-dd HH:mm:ss", "")
                // Reset first because holders are recycled; without it a comment with no user
                // would keep the previous row's name.
                holder.userNameTv.text = ""
                item.user?.let {
                    holder.userNameTv.text = it.username
                }
                holder.itemView.setOnClickListener {
                    // Taps on a comment whose postId is null do nothing.
                    item.postId?.let { id -> itemClick.execute(id) }
                }

            }
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun clear() {
        items?.let {
            it.clear()
            notifyDataSetChanged()
        }
    }

    fun addData(comments: List<Comment>?) {
        items?.let {
            comments?.let { c ->
                if (c.isNotEmpty()) {
                    // The size before addAll is the index of the first new item; with 10 items and
                    // 5 new ones this announces notifyItemRangeInserted(10, 5).
                    val currentPosition = it.size
                    it.addAll(c)
                    notifyItemRangeInserted(currentPosition, c.size)
                }
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var userNameTv: TextView = itemView.findViewById(R.id.user_name)
        internal var timeTv: TextView = itemView.findViewById(R.id.time)
        internal var contentTv: TextView = itemView.findViewById(R.id.content)
    }
}
