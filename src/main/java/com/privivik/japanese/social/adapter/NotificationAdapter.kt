/*
 * Shows a nullable list of notification results in rows inflated from item_search_post. Each
 * result's content is rendered as HTML, and the row's activated state is set from the result's
 * view flag. Taps go to the NotificationCallback with the result and its position, and a null list
 * counts as zero items.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.social.i.NotificationCallback
import com.privivik.japanese.social.model.NotificationJsonObject

class NotificationAdapter(
    private val context: Context,
    private val items: MutableList<NotificationJsonObject.Result>?,
    private val itemClick: NotificationCallback
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_post, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list gives an item count of 0, so binding is not reached in that case. Content is
        // required to be non-null.
        if (position < items!!.size) {
            // Uses the same escape conversion as the comment rows: newline forms become <br/>, \r
            // becomes a space and \t becomes four spaces.
            val htmlString = items[position].content!!.replace("\n", "<br/>")
                .replace("\\n", "<br/>")
                .replace("\\r", " ")
                .replace("\\t", "    ")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.resultTv.text =
                    Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT)
            } else {
                holder.resultTv.text = Html.fromHtml(htmlString)
            }
            // Set on every bind because rows are recycled; otherwise a recycled row would keep the
            // previous result's state.
            holder.itemView.isActivated = items[position].view
            holder.itemView.setOnClickListener {
                // The listener captures the position from bind time and reads the list again when
                // it is tapped.
                itemClick.execute(items[position], position)
            }
        }

    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var resultTv: TextView = itemView.findViewById(R.id.result_rv)
        internal var border: View = itemView.findViewById(R.id.boder)
    }
}
