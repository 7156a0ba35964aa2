/*
 * Shows search results as HTML-rendered text rows and reports the tapped result's id through an
 * IntegerCallback. Each result's content is rewritten into simple HTML before rendering.
 * setNewData replaces the backing list and clear empties it in place, and each triggers a full
 * refresh.
 */
package com.privivik.japanese.social.adapter

import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.model.SearchResultJsonObject

class SearchAdapter(
    private var items: MutableList<SearchResultJsonObject.Result>?,
    private val itemCallback: IntegerCallback
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        // A null list is left alone. Otherwise the list is emptied in place, which also empties
        // the list the caller handed to setNewData.
        this.items?.let { items ->
            items.clear()
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var resultTv: TextView = itemView.findViewById(R.id.result_rv)
        internal var border: View = itemView.findViewById(R.id.boder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val photoView = inflater.inflate(R.layout.item_search_post, parent, false)
        return ViewHolder(photoView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items!!.size) {
            // Both branches apply the same rewriting. Real newlines and the two-character sequence
            // backslash-n become <br/>, backslash-r becomes a space and backslash-t becomes four
            // spaces. For example, content a\nb with a literal backslash renders on two lines. API
            // 24 and later passes FROM_HTML_MODE_COMPACT, while older versions use single-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.resultTv.text = Html.fromHtml(
                    items!![position].content!!.replace("\n", "<br/>").replace("\\n", "<br/>")
                        .replace("\\r", " ")
                        .replace("\\t", "    "), Html.FROM_HTML_MODE_COMPACT
                )
            else {
                holder.resultTv.text = Html.fromHtml(
                    items!![position].content!!.replace("\n", "<br/>").replace("\\n", "<br/>")
                        .replace("\\r", " ")
                        .replace("\\t", "    ")
                )
            }
            // The click looks up items at the position captured during binding and sends that
            // result's id.
            holder.itemView.setOnClickListener {
                itemCallback.execute(items!![position].id!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setNewData(results: MutableList<SearchResultJsonObject.Result>) {
        items = results
        notifyDataSetChanged()
    }
}
